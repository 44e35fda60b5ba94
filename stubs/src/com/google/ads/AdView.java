// Stand-in for the ad service's SDK, which is not served: a visible placeholder banner that
// fetches nothing. Loading it "receives" the ad at once; a tap on it is the opened ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(40, 90, 200));
		setTextColor(Color.WHITE);
		setText("Pubblicità");
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null)
					listener.onPresentScreen(AdView.this);
			}
		});
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null)
			listener.onReceiveAd(this);
	}

	public void destroy() {
		listener = null;
	}
}
