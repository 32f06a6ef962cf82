/*
 * Stand-in for the Google ads SDK's ad request. It carries nothing; no ad is fetched.
 */
package com.google.ads;

public class AdRequest {
}
