/*
 * Runs one rewarded-ad attempt at a time and lets callers poll its outcome by id. show() checks
 * the activity and the stored audience, makes a new Attempt current and hands off to the UI
 * thread. There requestConsent applies age-based settings, arms a one-minute timeout and gathers
 * consent, startAd initializes the ads SDK once, and load() fetches and shows the ad. Each step
 * returns early once the attempt is no longer PENDING, so cancel() or the timeout stops the chain.
 * status() reads the shared current attempt without locking and relies on volatile fields.
 */
package com.jalmetix.guktojourney;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AgeRestrictedTreatment;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

public final class RoomCouponAds {
    // Attempt states reported by status(): PENDING, then CLOSED, EARNED or UNAVAILABLE.
    private static final int PENDING = 0;
    private static final int CLOSED = 1;
    private static final int EARNED = 2;
    private static final int UNAVAILABLE = 3;

    /**
     * state is volatile because status() may read it on the caller's thread while callbacks and
     * main-thread runnables write it.
     */
    private static final class Attempt {
        final int id;
        final boolean minor;
        volatile int state = PENDING;
        boolean showing;
        boolean earned;

        Attempt(int id, boolean minor) {
            this.id = id;
            this.minor = minor;
        }
    }

    /**
     * Incremented only inside the synchronized show(), so the first id is 1 and 0 never names an
     * attempt, which lets show() return 0 as a refusal.
     */
    private static int nextId;
    /**
     * Stays false until the first MobileAds.initialize completion has run on the UI thread; until
     * then each attempt reaching startAd calls initialize.
     */
    private static boolean initialized;
    private static volatile Attempt current;

    private RoomCouponAds() {
    }

    /**
     * Returns 0 when the activity is unusable or an attempt is still PENDING. A finished attempt
     * does not block a new one: it is replaced as current.
     */
    public static synchronized int show(Activity activity, String adUnitId, String userId) {
        if (activity == null
                || activity.isFinishing()
                || activity.isDestroyed()
                || current != null && current.state == PENDING) {
            return 0;
        }

        // Only a stored minor or adult bracket gets an ad.
        int audience = JourneyAdAudience.stored(activity);
        if (audience != JourneyAdAudience.MINOR
                && audience != JourneyAdAudience.ADULT) {
            return 0;
        }

        // Ids count up, so a second call after attempt 1 ends gets id 2.
        final Attempt attempt = new Attempt(++nextId, audience == JourneyAdAudience.MINOR);
        current = attempt;
        activity.runOnUiThread(() -> requestConsent(activity, adUnitId, userId, attempt));
        return attempt.id;
    }

    public static int status(int attemptId) {
        Attempt attempt = current;
        // A superseded or unknown id reports UNAVAILABLE; for example, status(1) once attempt 2
        // has started.
        return attempt == null || attempt.id != attemptId ? UNAVAILABLE : attempt.state;
    }

    public static void cancel(int attemptId) {
        Attempt attempt = current;
        if (attempt == null || attempt.id != attemptId) {
            return;
        }
        // Posting to the main looper runs the check on the same thread that sets showing in
        // onAdLoaded. Once the ad is showing, cancel does nothing and the dismiss or failure
        // callback decides the outcome.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (attempt.state == PENDING && !attempt.showing) {
                attempt.state = UNAVAILABLE;
            }
        });
    }

    private static void requestConsent(Activity activity, String adUnitId, String userId, Attempt attempt) {
        // A cancel or timeout that ran before this runnable has already set UNAVAILABLE, and the
        // chain stops here.
        if (attempt.state != PENDING || activity.isFinishing() || activity.isDestroyed()) {
            attempt.state = UNAVAILABLE;
            return;
        }

        // This configuration is global to the SDK, so each attempt overwrites the previous
        // attempt's settings. Minors get child treatment with personalization disabled, and every
        // attempt gets the G rating cap.
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration()
                .toBuilder()
                .setAgeRestrictedTreatment(attempt.minor
                        ? AgeRestrictedTreatment.CHILD
                        : AgeRestrictedTreatment.UNSPECIFIED)
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .setPublisherPrivacyPersonalizationState(attempt.minor
                        ? RequestConfiguration.PublisherPrivacyPersonalizationState.DISABLED
                        : RequestConfiguration.PublisherPrivacyPersonalizationState.DEFAULT)
                .build());

        // Give up if no ad has started showing within a minute.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Only attempts that never reached show() are ended here; an ad already showing
            // finishes through its callbacks.
            if (attempt.state == PENDING && !attempt.showing) {
                attempt.state = UNAVAILABLE;
            }
        }, 60_000L);

        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(attempt.minor)
                .build();
        // Success and failure both lead to startAd and the form error is ignored; canRequestAds()
        // alone decides whether to continue.
        consentInformation.requestConsentInfoUpdate(
                activity,
                parameters,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                        activity,
                        formError -> startAd(activity, adUnitId, userId, attempt, consentInformation)),
                formError -> startAd(activity, adUnitId, userId, attempt, consentInformation));
    }

    private static void startAd(
            Activity activity,
            String adUnitId,
            String userId,
            Attempt attempt,
            ConsentInformation consentInformation) {
        if (attempt.state != PENDING) {
            return;
        }
        if (!consentInformation.canRequestAds()) {
            attempt.state = UNAVAILABLE;
            return;
        }
        if (initialized) {
            load(activity, adUnitId, userId, attempt);
            return;
        }
        // load runs on the UI thread after the initialize callback, like the path taken when the
        // SDK is already initialized.
        MobileAds.initialize(activity, status -> activity.runOnUiThread(() -> {
            initialized = true;
            load(activity, adUnitId, userId, attempt);
        }));
    }

    private static void load(Activity activity, String adUnitId, String userId, Attempt attempt) {
        if (attempt.state != PENDING) {
            return;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        if (attempt.minor) {
            Bundle extras = new Bundle();
            // Minors also get the non-personalized network extra on top of the global
            // personalization setting.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        RewardedAd.load(activity, adUnitId, builder.build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                if (attempt.state != PENDING) {
                    return;
                }
                // Requiring window focus keeps the ad from being shown after the user has left the
                // activity or while another window covers it.
                if (activity.isFinishing()
                        || activity.isDestroyed()
                        || !activity.hasWindowFocus()) {
                    attempt.state = UNAVAILABLE;
                    return;
                }

                // The userId travels as custom data for server-side verification of the reward.
                ad.setServerSideVerificationOptions(
                        new ServerSideVerificationOptions.Builder().setCustomData(userId).build());
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // earned is set by the reward callback during showing, so dismissal maps
                        // to EARNED if a reward came and to CLOSED otherwise.
                        attempt.state = attempt.earned ? EARNED : CLOSED;
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        attempt.state = UNAVAILABLE;
                    }
                });

                // Set before show() so that cancel() and the timeout leave this attempt alone from
                // now on.
                attempt.showing = true;
                ad.show(activity, rewardItem -> attempt.earned = true);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                attempt.state = UNAVAILABLE;
            }
        });
    }
}
