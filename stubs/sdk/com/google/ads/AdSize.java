/*
 * Stand-in for the Google ads SDK's banner size: only the banner the app asks for.
 */
package com.google.ads;

public class AdSize {
	/**
	 * Only the height is kept here, while the SDK's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize(50);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
