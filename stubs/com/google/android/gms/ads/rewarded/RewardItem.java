/*
 * Stand-in for Mobile Ads' reward, handed to the reward listener.
 */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
}
