/*
 * Stand-in for the Play Install Referrer library's client. Play Store's service is replaced by the
 * setting installreferrer.referrer: set, the connection answers OK and the referrer is that text;
 * unset, it answers SERVICE_UNAVAILABLE. The answer comes later on the main looper, as a
 * service's would, and not at all once endConnection has run.
 */
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InstallReferrerClient {
    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {}
    }

    public static final class Builder {
        private Builder() {}

        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    private boolean ended;

    private InstallReferrerClient() {}

    public static Builder newBuilder(Context context) { return new Builder(); }

    public void startConnection(InstallReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ended) return;
            listener.onInstallReferrerSetupFinished(referrer() != null ?
                InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE);
        });
    }

    public ReferrerDetails getInstallReferrer() { return new ReferrerDetails(referrer()); }

    public void endConnection() { ended = true; }

    private static String referrer() { return System.getProperty("installreferrer.referrer"); }
}
