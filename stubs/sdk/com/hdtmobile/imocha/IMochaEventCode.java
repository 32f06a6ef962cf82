/*
 * Stand-in for the iMocha ads SDK's event codes.
 */
package com.hdtmobile.imocha;

public enum IMochaEventCode {
	adWillDisplay("adWillDisplay");

	private final String value;

	IMochaEventCode(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
