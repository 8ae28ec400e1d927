/*
 * Stand-in for Mobile Ads' global request configuration: treatment, content rating and
 * personalization.
 */
package com.google.android.gms.ads;

/**
 * Keeps three settings with no getters and only the G rating constant; the real class also has PG,
 * T and MA ratings, test device ids, and child-directed and under-age tags.
 */
public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    public enum PublisherPrivacyPersonalizationState { DEFAULT, DISABLED }

    private final AgeRestrictedTreatment treatment;
    private final String rating;
    private final PublisherPrivacyPersonalizationState personalization;

    private RequestConfiguration(Builder builder) {
        treatment = builder.treatment;
        rating = builder.rating;
        personalization = builder.personalization;
    }

    public Builder toBuilder() {
        return new Builder().setAgeRestrictedTreatment(treatment).setMaxAdContentRating(rating)
            .setPublisherPrivacyPersonalizationState(personalization);
    }

    @Override public String toString() {
        return "treatment=" + treatment + " rating=" + rating + " personalization=" + personalization;
    }

    public static final class Builder {
        private AgeRestrictedTreatment treatment = AgeRestrictedTreatment.UNSPECIFIED;
        private String rating = "";
        private PublisherPrivacyPersonalizationState personalization = PublisherPrivacyPersonalizationState.DEFAULT;

        public Builder setAgeRestrictedTreatment(AgeRestrictedTreatment value) { treatment = value; return this; }

        public Builder setMaxAdContentRating(String value) { rating = value; return this; }

        public Builder setPublisherPrivacyPersonalizationState(PublisherPrivacyPersonalizationState value) {
            personalization = value;
            return this;
        }

        public RequestConfiguration build() { return new RequestConfiguration(this); }
    }
}
