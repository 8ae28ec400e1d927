/*
 * Plays the game's part and no more. It launches the app through its launcher intent (installed
 * by Play with an invite referrer, window focused), then calls each helper once as the game's
 * scripts would and prints what came back. Run: mvn -q test -Dtest=JourneyExample
 */
package com.jalmetix.guktojourney;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * At xxhdpi these qualifiers give a decor view 2400 pixels tall, which the keyboard fraction
 * printed below is measured against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class JourneyExample {
    @Test public void playTheGamesPart() {
        Application app = RuntimeEnvironment.getApplication();
        // Install source, install time and referrer property are set before launch, so the
        // activity starts as a Play invite install.
        JourneyPlayReferrerTest.installedBy("com.android.vending");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis();
        System.setProperty("installreferrer.referrer", "gukto_invite=" + JourneyPlayReferrerTest.TOKEN);
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();

        System.out.println("install time: " + activity.getPlayInviteInstallTime());

        activity.beginPlayRoomReferrer();
        // Read before idling, the referrer is still pending (null); once the looper runs the
        // client's posted answer, it is the invite token.
        String pending = activity.getPlayRoomReferrer();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("play room referrer: " + pending + ", then " + activity.getPlayRoomReferrer());

        AlertDialog privacy = JourneyPrivacyTest.showPrivacy(activity);
        System.out.println("privacy notice: " + shadowOf(privacy).getTitle() + ", showing " + privacy.isShowing());
        // Closing the notice keeps the age gate's dialog as the latest one for the helpers that
        // follow.
        JourneyGameActivityTest.press(privacy, AlertDialog.BUTTON_POSITIVE);

        int gate = JourneyAdAudienceTest.beginGate(activity);
        String gateTitle = shadowOf(JourneyGameActivityTest.latestDialog()).getTitle().toString();
        // Typing 30 stores ADULT; RoomCouponAds.show refuses with 0 until some bracket is stored.
        JourneyAdAudienceTest.answer("30");
        System.out.println("age gate " + gate + " (" + gateTitle + ", typed 30): status " + JourneyAdAudience.status(gate));

        int ad = RoomCouponAdsTest.showAd(activity, "room-coupon-unit");
        String adTitle = shadowOf(JourneyGameActivityTest.latestDialog()).getTitle().toString();
        // The positive button plays the ad to the end, so its status becomes EARNED (2).
        JourneyGameActivityTest.press(JourneyGameActivityTest.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        System.out.println("room coupon ad " + ad + " (" + adTitle + ", watched to the end): status " + RoomCouponAds.status(ad));

        // 900 pixels of keyboard over the 2400-pixel decor gives a fraction of 0.375, and closing
        // it gives 0.
        JourneyGameActivityTest.setIme(activity, 900);
        float open = activity.getKeyboardHeightFraction();
        JourneyGameActivityTest.setIme(activity, 0);
        System.out.println("keyboard height fraction: " + open + " with the keyboard open, " + activity.getKeyboardHeightFraction() + " closed");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The game is told of back on key up, not key down, so both events are needed for the log
        // entry printed next.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("back: the game received " + ShadowLog.getLogsForTag("Unity").get(0).msg.trim());
        // The property is JVM-wide and would leak into other tests run in the same process.
        System.clearProperty("installreferrer.referrer");
    }
}
