/*
 * Stand-in for the Google ads SDK's banner. It is a plain labelled placeholder of the banner's
 * size and fetches nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	/**
	 * adUnitId is ignored here, while the SDK uses it to request ads.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumHeight((int) (adSize.getHeight() * density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xff3b7dd8);
		setTextColor(0xffffffff);
	}

	public void loadAd(AdRequest adRequest) {
		setText("Google 广告");
	}

	public void destroy() {
		setText("");
	}
}
