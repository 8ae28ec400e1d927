/*
 * Exercises the age gate that JourneyAdAudience runs before ads. begin returns a positive id and
 * shows an age dialog. The typed age is classified into a bracket, written as one byte to a
 * no-backup file, and read back by later gates instead of asking again. An id's status starts
 * UNKNOWN and ends MINOR, ADULT or DISMISSED. Dialog listeners run on the main looper, so each
 * step idles it before checking, and the helpers here let other test classes answer the gate as a
 * user would.
 */
package com.jalmetix.guktojourney;

import static com.jalmetix.guktojourney.JourneyGameActivityTest.latestDialog;
import static com.jalmetix.guktojourney.JourneyGameActivityTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JourneyAdAudienceTest {
    /**
     * Idling after begin lets the posted dialog show before callers read latestDialog; the id is 0
     * when begin refuses, as it does while another gate is open.
     */
    static int beginGate(JourneyGameActivity activity) {
        int id = JourneyAdAudience.begin(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static EditText ageField(AlertDialog dialog) {
        // The dialog's custom view is a FrameLayout whose first child is the age EditText; a
        // different layout makes this cast fail.
        return (EditText)((FrameLayout)shadowOf(dialog).getView()).getChildAt(0);
    }

    /** Types the age and presses 확인, as a user answers the gate. */
    static void answer(String age) {
        ageField(latestDialog()).setText(age);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    static File record(JourneyGameActivity activity) {
        // Tests read this file to check what was stored, and write it to seed a bracket without
        // showing the gate.
        return new File(activity.getNoBackupFilesDir(), "coupon-ad-audience-v1");
    }

    @Test public void typedAgeBecomesTheStoredBracket() throws Exception {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        int id = beginGate(activity);
        assertTrue(id > 0);
        assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.status(id));
        assertEquals("광고 이용 연령 확인", shadowOf(latestDialog()).getTitle().toString());
        assertEquals("확인", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("나중에", latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // "17" is MINOR and is stored as the byte 1; in the Done test "18" is ADULT and is stored
        // as 2.
        answer("17");
        assertEquals(JourneyAdAudience.MINOR, JourneyAdAudience.status(id));
        assertFalse(latestDialog().isShowing());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(record(activity).toPath()));
        AlertDialog answered = latestDialog();
        // With a bracket already stored, the new gate resolves to MINOR at once and shows no
        // dialog, so latestDialog is still the answered one, and the earlier id now reads
        // DISMISSED.
        int next = beginGate(activity);
        assertEquals(JourneyAdAudience.MINOR, JourneyAdAudience.status(next));
        assertEquals(JourneyAdAudience.DISMISSED, JourneyAdAudience.status(id));
        assertTrue(answered == latestDialog());
    }

    /**
     * Leading zeros are allowed, so "007" is 7 and MINOR, and 18 through 120 are ADULT; 121, a
     * sign, empty text, letters, four digits and null give UNKNOWN.
     */
    @Test public void classifyTakesOneToThreeDigitsUpTo120SplitAt18() {
        assertEquals(JourneyAdAudience.MINOR, JourneyAdAudience.classify("007"));
        assertEquals(JourneyAdAudience.MINOR, JourneyAdAudience.classify("17"));
        assertEquals(JourneyAdAudience.ADULT, JourneyAdAudience.classify("18"));
        assertEquals(JourneyAdAudience.ADULT, JourneyAdAudience.classify("120"));
        for (String bad : new String[] {"121", "-5", "", "abc", "1000", null}) {
            assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.classify(bad));
        }
    }

    @Test public void invalidAgeKeepsTheDialogAndDoneActsAsConfirm() throws Exception {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        int id = beginGate(activity);
        for (String bad : new String[] {"abc", "121", ""}) {
            // Each bad entry puts an error on the field and leaves the dialog up.
            answer(bad);
            assertNotNull(ageField(latestDialog()).getError());
            assertTrue(latestDialog().isShowing());
            assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.status(id));
        }
        ageField(latestDialog()).setText("18");
        // The keyboard's Done action confirms like the positive button, and idling lets the result
        // land.
        ageField(latestDialog()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JourneyAdAudience.ADULT, JourneyAdAudience.status(id));
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(record(activity).toPath()));
    }

    /**
     * Before anything is written the stored bracket is UNKNOWN; a one-byte file holding 2 is
     * ADULT, while a byte of 3 or two bytes count as nothing stored.
     */
    @Test public void onlyAOneByteBracketCountsAsStored() throws Exception {
        JourneyGameActivity activity = JourneyGameActivityTest.launch().get();
        assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.stored(activity));
        Files.write(record(activity).toPath(), new byte[] {2});
        assertEquals(JourneyAdAudience.ADULT, JourneyAdAudience.stored(activity));
        Files.write(record(activity).toPath(), new byte[] {3});
        assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.stored(activity));
        Files.write(record(activity).toPath(), new byte[] {1, 1});
        assertEquals(JourneyAdAudience.UNKNOWN, JourneyAdAudience.stored(activity));
    }

    @Test public void laterBackCancelAndDestroyEndGatesAsDismissed() {
        ActivityController<JourneyGameActivity> controller = JourneyGameActivityTest.launch();
        JourneyGameActivity activity = controller.get();
        int later = beginGate(activity);
        // Only one gate may be open, so a second begin returns 0 and leaves the first dialog in
        // place.
        assertEquals(0, JourneyAdAudience.begin(activity));
        // Declining, back, cancel and destroy each end the gate as DISMISSED without storing an
        // age, so every following begin still asks.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(JourneyAdAudience.DISMISSED, JourneyAdAudience.status(later));

        int back = beginGate(activity);
        latestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JourneyAdAudience.DISMISSED, JourneyAdAudience.status(back));

        int cancelled = beginGate(activity);
        // cancel closes the dialog from code, and idling lets the dismissal post its status.
        JourneyAdAudience.cancel(cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(latestDialog().isShowing());
        assertEquals(JourneyAdAudience.DISMISSED, JourneyAdAudience.status(cancelled));

        int destroyed = beginGate(activity);
        controller.pause().stop().destroy();
        // Closed within onDestroy, before teardown would find the window leaked.
        assertFalse(latestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(JourneyAdAudience.DISMISSED, JourneyAdAudience.status(destroyed));
    }
}
