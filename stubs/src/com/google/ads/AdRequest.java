// Stand-in for the ad service's SDK, which is not served: a request for a banner.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
		NO_FILL
	}
}
