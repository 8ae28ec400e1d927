/*
 * Stand-in for Mobile Ads' age-restricted treatment of a request configuration.
 */
package com.google.android.gms.ads;

public enum AgeRestrictedTreatment { UNSPECIFIED, CHILD }
