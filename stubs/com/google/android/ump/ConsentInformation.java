/*
 * Stand-in for UMP's consent information. The consent service is replaced by the setting
 * ump.geography: "EEA" means consent is required, anything else that it is not. An update answers
 * later on the main looper; before one, the privacy options status is UNKNOWN and no ads may be
 * requested.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Object app;
    private boolean updated;
    boolean required;
    boolean consentGiven;

    ConsentInformation(Object app) { this.app = app; }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        Log.i("UMP", "tagForUnderAgeOfConsent=" + parameters.tagForUnderAgeOfConsent);
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            required = "EEA".equals(System.getProperty("ump.geography"));
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() { return updated && (!required || consentGiven); }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!updated) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return required ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }
}
