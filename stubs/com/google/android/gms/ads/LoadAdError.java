/*
 * Stand-in for Mobile Ads' load error.
 */
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(String message) { super(message); }
}
