/*
 * Stand-in for Mobile Ads' error: what went wrong.
 */
package com.google.android.gms.ads;

public class AdError {
    final String message;

    public AdError(String message) { this.message = message; }
}
