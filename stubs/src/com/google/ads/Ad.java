// Stand-in for the ad service's SDK, which is not served: an ad as its listener sees it.
package com.google.ads;

public interface Ad {
}
