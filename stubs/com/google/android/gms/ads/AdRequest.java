/*
 * Stand-in for Mobile Ads' ad request: the network extras it carries, by adapter.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps only the network extras, keyed by the adapter's simple name; the real builder also takes
 * keywords and content URLs.
 */
public final class AdRequest {
    private final Map<String, Bundle> extras;

    private AdRequest(Map<String, Bundle> extras) { this.extras = extras; }

    @Override public String toString() { return "extras=" + extras; }

    public static final class Builder {
        private final Map<String, Bundle> extras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            extras.put(adapter.getSimpleName(), networkExtras);
            return this;
        }

        public AdRequest build() { return new AdRequest(new LinkedHashMap<>(extras)); }
    }
}
