/*
 * An ad view that passes MY_AD_UNIT_ID to its superclass. When the ad opens its full screen, it
 * records the time in the "lastBanner" preference, sets MainActivity.adfree, and removes itself.
 * All other ad events are ignored.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewParent;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Calendar;

public class MyAdmob extends AdView {

	ViewParent padre;
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public MyAdmob(Activity activity, AdSize size, String adUnitId){
		super(activity, size, MY_AD_UNIT_ID);
		setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad arg0) {}
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {}
			@Override
			public void onLeaveApplication(Ad arg0) {}
			@Override
			public void onPresentScreen(Ad arg0) {
				SharedPreferences settings = getContext().getSharedPreferences(
						"Preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// The value stored is the current time in milliseconds since the epoch.
				editor.putLong("lastBanner",Calendar.getInstance().getTime().getTime());
				MainActivity.adfree = true;
				editor.commit();
				// The view is hidden before destroy(), so nothing of the ad stays on screen.
				setVisibility(android.view.View.GONE);
				destroy();
			}

			@Override
			public void onReceiveAd(Ad arg0) {}
		});
	}
}
