/*
 * Tests the privacy notice from showJourneyPrivacy: its title and a message ending with the
 * contact address. Its neutral button opens a mailto SENDTO intent or falls back to a toast. Its
 * negative ad-options button appears only once consent information says options are required, and
 * nothing is shown for a finishing activity.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JourneyPrivacyTest {
    static AlertDialog showPrivacy(JourneyGameActivity activity) {
        // Idles so the posted dialog is built before it is read; latestDialog is null when nothing
        // was shown.
        activity.showJourneyPrivacy();
        shadowOf(Looper.getMainLooper()).idle();
        return latestDialog();
    }

    /**
     * The geography property is JVM-wide, so each test clears it.
     */
    @After public void clearGeography() { System.clearProperty("ump.geography"); }

    @Test public void noticeShowsAndContactOpensMail() {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        AlertDialog dialog = showPrivacy(activity);
        assertEquals("개인정보 안내", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("contact@privacy-desk.example"));
        // Without a consent requirement the ad-options button is GONE.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:contact@privacy-desk.example", mail.getDataString());
        press(showPrivacy(activity), AlertDialog.BUTTON_POSITIVE);
        assertFalse(latestDialog().isShowing());
    }

    @Test public void withoutAnEmailAppTheAddressShowsInAToast() {
        // With activity checking on, starting an intent that nothing handles throws
        // ActivityNotFoundException, so the contact button falls back to a toast carrying the
        // address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        press(showPrivacy(activity), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("이메일 문의: contact@privacy-desk.example", ShadowToast.getTextOfLatestToast());
    }

    @Test public void adOptionsShowOnlyWhereConsentRequiresThem() {
        System.setProperty("ump.geography", "EEA");
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        // The EEA geography alone is not enough: the button stays hidden until a consent-info
        // update has completed.
        AlertDialog before = showPrivacy(activity);
        assertEquals(View.GONE, before.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        before.dismiss();
        // Runs the update with empty success and failure callbacks, then idles so it completes
        // before the notice is shown again.
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(
            activity, new ConsentRequestParameters.Builder().build(), () -> {}, error -> {});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = showPrivacy(activity);
        assertEquals("광고 개인정보 옵션", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The options button opens the consent form as a separate dialog, and dismissing it
        // normally shows no error toast.
        press(notice, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog form = latestDialog();
        assertTrue(form != notice && form.isShowing());
        form.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test public void nothingShowsForAFinishingActivity() {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        activity.finish();
        assertNull(showPrivacy(activity));
    }
}
