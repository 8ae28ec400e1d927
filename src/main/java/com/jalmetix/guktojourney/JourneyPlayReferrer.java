/*
 * Finds an invite token in the Google Play install referrer and reads the first install time.
 * begin checks the installer and then connects an InstallReferrerClient, hopping every callback
 * back to the UI thread so active and closed are only used there. result is null while pending,
 * then "" for no invite, "retry" for a failure worth repeating, or the token's 48 hex characters.
 * finish is the one place that settles a connection.
 */
package com.jalmetix.guktojourney;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Reads Google Play's invite referrer and the app's first install time.
public final class JourneyPlayReferrer {
    private static final Pattern INVITE = Pattern.compile("gukto_invite=([0-9a-f]{48})");
    /**
     * The connection in flight. finish ignores any other client, which drops late callbacks from
     * ended connections.
     */
    private InstallReferrerClient active;
    private boolean closed;
    private volatile String result;

    public static long installTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException unused) {
            return 0;
        }
    }

    /**
     * 61 is the 13 characters of "gukto_invite=" plus 48 hex digits. matches() needs the whole
     * string, so an extra parameter or uppercase hex gives "".
     */
    static String parse(String referrer) {
        if (referrer == null || referrer.length() != 61) return "";
        Matcher match = INVITE.matcher(referrer);
        return match.matches() ? match.group(1) : "";
    }

    public String result() { return result; }

    public void begin(Activity activity) {
        // Cleared at once on the caller's thread so a reader sees pending before the UI work runs.
        // If a connection is already open, that connection sets the result.
        result = null;
        activity.runOnUiThread(() -> {
            if (closed || active != null) return;
            try {
                PackageManager packages = activity.getPackageManager();
                // getInstallSourceInfo exists from API 30; older releases use
                // getInstallerPackageName.
                String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                    packages.getInstallSourceInfo(activity.getPackageName()).getInstallingPackageName() :
                    packages.getInstallerPackageName(activity.getPackageName());
                // Only installs from Google Play carry an install referrer.
                if (!"com.android.vending".equals(installer)) {
                    result = "";
                    return;
                }
                InstallReferrerClient client = InstallReferrerClient.newBuilder(activity).build();
                // Set before startConnection so the setup callback's identity check matches this
                // client.
                active = client;
                client.startConnection(new InstallReferrerStateListener() {
                    @Override public void onInstallReferrerSetupFinished(int reason) {
                        activity.runOnUiThread(() -> {
                            if (active != client) return;
                            // Response codes other than OK and FEATURE_NOT_SUPPORTED, and a failed
                            // read, leave "retry".
                            String value = "retry";
                            try {
                                if (reason == InstallReferrerClient.InstallReferrerResponse.OK) {
                                    value = parse(client.getInstallReferrer().getInstallReferrer());
                                }
                                else if (reason == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                                    value = "";
                                }
                            } catch (Exception ignored) {
                            }
                            finish(client, value);
                        });
                    }

                    @Override public void onInstallReferrerServiceDisconnected() {
                        activity.runOnUiThread(() -> finish(client, "retry"));
                    }
                });
            } catch (Exception unused) {
                // A failure after the client was created ends that client; a failure before that
                // leaves nothing to end.
                if (active != null) finish(active, "retry");
                else result = "retry";
            }
        });
    }

    /**
     * active is cleared before endConnection, so any callback triggered by ending finds no match.
     * Errors from ending are ignored.
     */
    private void finish(InstallReferrerClient client, String value) {
        if (active != client) return;
        active = null;
        result = value;
        try {
            client.endConnection();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Does nothing when no lookup is in flight; an interrupted lookup reports "retry".
     */
    public void cancel() {
        if (active != null) finish(active, "retry");
    }

    /**
     * After close, begin's UI-thread work returns at once.
     */
    public void close() {
        closed = true;
        cancel();
    }
}
