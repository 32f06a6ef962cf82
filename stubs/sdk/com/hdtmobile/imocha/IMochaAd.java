/*
 * Stand-in for the iMocha ads SDK's ad, handed to the listener with each event.
 */
package com.hdtmobile.imocha;

public class IMochaAd {
}
