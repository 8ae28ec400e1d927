/*
 * Tests the Play install-referrer lookup. beginPlayRoomReferrer starts an asynchronous query.
 * getPlayRoomReferrer then reads null while it is pending, the invite token when it succeeds, ""
 * when there is no valid invite or the installer is not the Play Store, and "retry" when the
 * service fails or the lookup is cancelled. The referrer client answers on the main looper with
 * the installreferrer.referrer property as its referrer, so tests set that property and then idle.
 */
package com.jalmetix.guktojourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JourneyPlayReferrerTest {
    /**
     * A whole token is 48 lowercase hex characters; parse rejects it cut short, uppercased or
     * followed by more parameters.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";

    static void installedBy(String installer) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), installer, installer);
    }

    static String lookUp(JourneyGameActivity activity) {
        // Idling lets the client's posted answer arrive before the result is read.
        activity.beginPlayRoomReferrer();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getPlayRoomReferrer();
    }

    /**
     * The property is JVM-wide, so each test clears it afterwards.
     */
    @After public void clearReferrer() { System.clearProperty("installreferrer.referrer"); }

    @Test public void playInviteGivesTheTokenAfterPending() {
        installedBy("com.android.vending");
        System.setProperty("installreferrer.referrer", "gukto_invite=" + TOKEN);
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        activity.beginPlayRoomReferrer();
        assertNull(activity.getPlayRoomReferrer());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TOKEN, activity.getPlayRoomReferrer());
    }

    @Test public void onlyAWholeLowercaseTokenCounts() {
        assertEquals(TOKEN, JourneyPlayReferrer.parse("gukto_invite=" + TOKEN));
        assertEquals("", JourneyPlayReferrer.parse("gukto_invite=" + TOKEN.toUpperCase()));
        assertEquals("", JourneyPlayReferrer.parse("gukto_invite=" + TOKEN + "&utm=x"));
        assertEquals("", JourneyPlayReferrer.parse("gukto_invite=" + TOKEN.substring(1)));
        assertEquals("", JourneyPlayReferrer.parse(null));
    }

    @Test public void otherInstallersGiveNothingAndServiceFailureRetries() {
        System.setProperty("installreferrer.referrer", "gukto_invite=" + TOKEN);
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        // The installer is checked even when a referrer exists, so an installer that is missing or
        // another store gives "".
        installedBy(null);
        assertEquals("", lookUp(activity));
        installedBy("com.example.store");
        assertEquals("", lookUp(activity));
        installedBy("com.android.vending");
        // With the property unset the client reports SERVICE_UNAVAILABLE, which the activity turns
        // into "retry".
        System.clearProperty("installreferrer.referrer");
        assertEquals("retry", lookUp(activity));
    }

    @Test public void cancelRetriesAndDropsTheLateAnswerAndDestroyEndsLookups() {
        installedBy("com.android.vending");
        System.setProperty("installreferrer.referrer", "gukto_invite=" + TOKEN);
        ActivityController<JourneyGameActivity> controller = JourneyGameActivityTest.launch();
        JourneyGameActivity activity = controller.get();
        activity.beginPlayRoomReferrer();
        // Cancelling ends the connection before its answer, so the result is "retry" and the token
        // arrives only from the next lookup.
        activity.cancelPlayRoomReferrer();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("retry", activity.getPlayRoomReferrer());
        assertEquals(TOKEN, lookUp(activity));
        controller.pause().stop().destroy();
        // After destroy a new lookup yields null even once the looper has idled.
        assertNull(lookUp(activity));
    }
}
