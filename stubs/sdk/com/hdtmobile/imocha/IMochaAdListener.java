/*
 * Stand-in for the iMocha ads SDK's listener.
 */
package com.hdtmobile.imocha;

public interface IMochaAdListener {
	public void onEvent(IMochaAd ad, IMochaEventCode code);
}
