/*
 * Stand-in for Mobile Ads' rewarded ad. The ad service is replaced by the run's input: a blank ad
 * unit id fails to load, any other loads, later on the main looper. The full-screen ad is a plain
 * dialog: one button watches it to the end (the reward, then close), the other closes it early.
 * Load and show log (tag "Ads") what they were handed.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {
    private ServerSideVerificationOptions verification;
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};

    private RewardedAd() {}

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        Log.i("Ads", "load unit=" + adUnitId + " " + MobileAds.getRequestConfiguration() + " " + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) callback.onAdFailedToLoad(new LoadAdError("No ad unit id."));
            else callback.onAdLoaded(new RewardedAd());
        });
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { verification = options; }

    public void setFullScreenContentCallback(FullScreenContentCallback value) { callback = value; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        Log.i("Ads", "show customData=" + (verification == null ? null : verification.customData));
        if (activity.isFinishing()) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The activity is finishing."));
            return;
        }
        AlertDialog ad = new AlertDialog.Builder(activity)
            .setTitle("Rewarded ad (stand-in)")
            .setPositiveButton("Watched to the end", (ignored, which) -> listener.onUserEarnedReward(new RewardItem()))
            .setNegativeButton("Close early", null)
            .create();
        ad.setOnDismissListener(ignored -> callback.onAdDismissedFullScreenContent());
        ad.show();
    }
}
