/*
 * Stand-in for the AdMob mediation adapter: only a key for an ad request's network extras.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
