/*
 * Stand-in for Mobile Ads' server-side verification options: the reward's custom data.
 */
package com.google.android.gms.ads.rewarded;

public final class ServerSideVerificationOptions {
    final String customData;

    private ServerSideVerificationOptions(String customData) { this.customData = customData; }

    public static final class Builder {
        private String customData;

        public Builder setCustomData(String value) { customData = value; return this; }

        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(customData); }
    }
}
