/*
 * Stand-in for the Mobile Ads SDK's entry point: keeps the one request configuration, and answers
 * initialize later on the main looper, logging each call (tag "Ads").
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private static RequestConfiguration configuration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.i("Ads", "initialize");
        new Handler(Looper.getMainLooper()).post(
            () -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static synchronized RequestConfiguration getRequestConfiguration() { return configuration; }

    public static synchronized void setRequestConfiguration(RequestConfiguration value) { configuration = value; }
}
