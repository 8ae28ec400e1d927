/*
 * Stand-in for Mobile Ads' initialization status, handed to the completion listener.
 */
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
