/*
 * Stand-in for the iMocha ads SDK's banner. It is a plain labelled placeholder and fetches
 * nothing: downloadAd shows the label and tells the listener that the ad will display.
 */
package com.hdtmobile.imocha;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class IMochaAdView extends TextView {
	private IMochaAdListener listener;

	public IMochaAdView(Context context) {
		super(context);
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xffe07b24);
		setTextColor(0xffffffff);
	}

	public void setTestMode(boolean testMode) {
	}

	public void setRefresh(boolean refresh) {
	}

	public void setIconId(int[] iconIds) {
		if (iconIds.length > 0) {
			setCompoundDrawablesWithIntrinsicBounds(iconIds[0], 0, 0, 0);
		}
	}

	public void setIMochaAdListener(IMochaAdListener listener) {
		this.listener = listener;
	}

	public void downloadAd() {
		setText("iMocha 广告");
		if (listener != null) {
			listener.onEvent(new IMochaAd(), IMochaEventCode.adWillDisplay);
		}
	}

	public void destroy() {
		listener = null;
	}
}
