/*
 * Tests RoomCouponAds.show, which returns a positive id or 0 when refused and reports the id's
 * progress through status: PENDING, then CLOSED, EARNED or UNAVAILABLE. A show is refused without
 * a stored age bracket, for a finishing activity, or while another ad is pending. The stored
 * bracket decides the consent flag and the ad request settings checked in the UMP and Ads logs. In
 * the EEA a consent form comes first and its outcome decides whether the ad loads, and tests idle
 * the main looper to let each posted step run.
 */
package com.jalmetix.guktojourney;

import static com.jalmetix.guktojourney.JourneyGameActivityTest.latestDialog;
import static com.jalmetix.guktojourney.JourneyGameActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RoomCouponAdsTest {
    /**
     * Values of RoomCouponAds.status as these tests assert them.
     */
    static final int PENDING = 0, CLOSED = 1, EARNED = 2, UNAVAILABLE = 3;

    static JourneyGameActivity launchWithBracket(int bracket) throws Exception {
        // Writing the bracket byte directly seeds the stored answer without going through the age
        // dialog.
        return storeBracket(JourneyGameActivityTest.launch(), bracket).get();
    }

    static ActivityController<JourneyGameActivity> storeBracket(
            ActivityController<JourneyGameActivity> controller, int bracket) throws Exception {
        Files.write(JourneyAdAudienceTest.record(controller.get()).toPath(), new byte[] {(byte)bracket});
        return controller;
    }

    static int showAd(JourneyGameActivity activity, String adUnitId) {
        // Idling runs the posted consent, load and show steps before returning; the id is 0 if
        // show refused.
        int id = RoomCouponAds.show(activity, adUnitId, "user-7");
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /**
     * The entries for the tag are joined into one string, so tests can search it with contains.
     */
    static String logged(String tag) { return ShadowLog.getLogsForTag(tag).toString(); }

    static long initializations() {
        // Counts SDK initializations by their log line.
        return ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.equals("initialize")).count();
    }

    @After public void clearGeography() { System.clearProperty("ump.geography"); }

    @Test public void adultWatchesTheAdToTheEndAndEarns() {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        JourneyAdAudienceTest.beginGate(activity);
        JourneyAdAudienceTest.answer("30");
        int id = RoomCouponAds.show(activity, "room-coupon-unit", "user-7");
        // The status stays PENDING until the looper runs the queued steps.
        assertEquals(PENDING, RoomCouponAds.status(id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rewarded ad (stand-in)", shadowOf(latestDialog()).getTitle().toString());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EARNED, RoomCouponAds.status(id));
        // An adult gets tagForUnderAgeOfConsent=false and a request with unspecified treatment, G
        // rating, default personalization and no extras; the user id passes through as the show's
        // custom data.
        assertTrue(logged("UMP").contains("tagForUnderAgeOfConsent=false"));
        assertTrue(logged("Ads").contains(
            "load unit=room-coupon-unit treatment=UNSPECIFIED rating=G personalization=DEFAULT extras={}"));
        assertTrue(logged("Ads").contains("show customData=user-7"));
    }

    @Test public void minorsGetChildSettingsAndClosingEarlyIsClosed() throws Exception {
        int id = showAd(launchWithBracket(JourneyAdAudience.MINOR), "room-coupon-unit");
        // Closing before the end gives CLOSED, not EARNED.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CLOSED, RoomCouponAds.status(id));
        assertTrue(logged("UMP").contains("tagForUnderAgeOfConsent=true"));
        // A minor's request is child-directed, with personalization disabled and the npa=1 extra.
        assertTrue(logged("Ads").contains("treatment=CHILD rating=G personalization=DISABLED extras={AdMobAdapter=Bundle[{npa=1}]}"));
    }

    @Test public void refusedWithoutABracketAnUsableActivityOrWhilePending() throws Exception {
        ActivityController<JourneyGameActivity> controller = JourneyGameActivityTest.launch();
        // Without a stored bracket, show returns 0 and no dialog appears.
        assertEquals(0, showAd(controller.get(), "room-coupon-unit"));
        assertNull(latestDialog());
        JourneyGameActivity activity = launchWithBracket(JourneyAdAudience.ADULT);
        int first = RoomCouponAds.show(activity, "room-coupon-unit", "user-7");
        // A second show while the first is pending is refused.
        assertEquals(0, RoomCouponAds.show(activity, "room-coupon-unit", "user-7"));
        // Cancelling before the ad is shown ends it as UNAVAILABLE.
        RoomCouponAds.cancel(first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UNAVAILABLE, RoomCouponAds.status(first));
        activity.finish();
        assertEquals(0, showAd(activity, "room-coupon-unit"));
    }

    @Test public void loadFailureOrLostFocusIsUnavailable() throws Exception {
        ActivityController<JourneyGameActivity> controller = storeBracket(JourneyGameActivityTest.launch(), JourneyAdAudience.ADULT);
        JourneyGameActivity activity = controller.get();
        // A blank ad unit fails to load, and a window without focus never gets the ad; both end
        // UNAVAILABLE with no dialog.
        assertEquals(UNAVAILABLE, RoomCouponAds.status(showAd(activity, " ")));
        controller.windowFocusChanged(false);
        assertEquals(UNAVAILABLE, RoomCouponAds.status(showAd(activity, "room-coupon-unit")));
        assertNull(latestDialog());
    }

    @Test public void inTheEeaConsentComesFirstAndDecides() throws Exception {
        System.setProperty("ump.geography", "EEA");
        JourneyGameActivity activity = launchWithBracket(JourneyAdAudience.ADULT);
        int refused = showAd(activity, "room-coupon-unit");
        // The consent form comes before any ad, and dismissing it without consent ends the request
        // as UNAVAILABLE.
        AlertDialog form = latestDialog();
        assertEquals("Consent form (stand-in)", shadowOf(form).getTitle().toString());
        form.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UNAVAILABLE, RoomCouponAds.status(refused));

        int timedOut = showAd(activity, "room-coupon-unit");
        assertTrue(latestDialog() != form && latestDialog().isShowing());
        // Left unanswered for a minute, the request times out as UNAVAILABLE, and the earlier id
        // is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(UNAVAILABLE, RoomCouponAds.status(timedOut));
        assertEquals(UNAVAILABLE, RoomCouponAds.status(refused));

        form = latestDialog();
        form.dismiss();
        int consented = showAd(activity, "room-coupon-unit");
        // Accepting the form lets the ad load and show, and watching it to the end earns.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rewarded ad (stand-in)", shadowOf(latestDialog()).getTitle().toString());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EARNED, RoomCouponAds.status(consented));
    }

    @Test public void cancelStopsOnlyAnAdNotYetShownAndInitializeRunsOnce() throws Exception {
        JourneyGameActivity activity = launchWithBracket(JourneyAdAudience.ADULT);
        int before = RoomCouponAds.show(activity, "room-coupon-unit", "user-7");
        RoomCouponAds.cancel(before);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UNAVAILABLE, RoomCouponAds.status(before));
        assertNull(latestDialog());

        int during = showAd(activity, "room-coupon-unit");
        long initializations = initializations();
        // Once the ad dialog is up, cancel has no effect and the user's choice decides, here
        // CLOSED.
        RoomCouponAds.cancel(during);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PENDING, RoomCouponAds.status(during));
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CLOSED, RoomCouponAds.status(during));

        int next = showAd(activity, "room-coupon-unit");
        // A new show makes the previous id read UNAVAILABLE, so an id's final status can be read
        // only until the next show.
        assertEquals(UNAVAILABLE, RoomCouponAds.status(during));
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(EARNED, RoomCouponAds.status(next));
        // Initialization happens at most once across these shows, and none after the count was
        // taken.
        assertTrue(initializations <= 1);
        assertEquals(initializations, initializations());
        assertFalse(latestDialog().isShowing());
    }
}
