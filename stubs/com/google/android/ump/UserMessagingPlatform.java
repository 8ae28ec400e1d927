/*
 * Stand-in for UMP's entry point. One consent information is kept per application. Its forms are a
 * plain dialog whose one button gives consent; closing it any other way leaves consent as it was.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a plain local dialog in place of the real network-loaded consent forms, and its only
 * button sets consent; the real class also offers loadConsentForm, which this one lacks.
 */
public final class UserMessagingPlatform {
    private static ConsentInformation information;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (information == null || information.app != context.getApplicationContext()) {
            information = new ConsentInformation(context.getApplicationContext());
        }
        return information;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        if (consent.required && !consent.consentGiven) showForm(activity, consent, listener);
        else listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consent = getConsentInformation(activity);
        if (consent.getPrivacyOptionsRequirementStatus() ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            showForm(activity, consent, listener);
        } else {
            listener.onConsentFormDismissed(new FormError("Privacy options are not required."));
        }
    }

    private static void showForm(Activity activity, ConsentInformation consent,
            ConsentForm.OnConsentFormDismissedListener listener) {
        AlertDialog form = new AlertDialog.Builder(activity)
            .setTitle("Consent form (stand-in)")
            .setPositiveButton("Consent", (ignored, which) -> consent.consentGiven = true)
            .create();
        form.setOnDismissListener(ignored -> listener.onConsentFormDismissed(null));
        form.show();
    }
}
