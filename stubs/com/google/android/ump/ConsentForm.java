/*
 * Stand-in for UMP's consent form type, holding the listener its forms call when they close.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
