package com.welrozo.sns;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
