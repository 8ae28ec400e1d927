/*
 * Stand-in for the Play Install Referrer library's answer: the referrer text recorded for this
 * install.
 */
package com.android.installreferrer.api;

public final class ReferrerDetails {
    private final String installReferrer;

    ReferrerDetails(String installReferrer) { this.installReferrer = installReferrer; }

    public String getInstallReferrer() { return installReferrer; }
}
