/*
 * Tests JourneyGameActivity's launch, install time, keyboard-height fraction and back handling,
 * and supplies helpers the other test classes share. launch starts the activity through its
 * launcher intent with window focus, and setIme feeds IME insets through the view root's insets
 * controller. latestDialog and press drive dialogs, and backsToGame counts the backs that reached
 * the game as log entries under its tag. Helpers idle the main looper after acting, since the code
 * under test posts its work there.
 */
package com.jalmetix.guktojourney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.InsetsController;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * At xxhdpi (3 pixels per dp) these qualifiers make the decor 1080 by 2400 pixels, the height the
 * keyboard fraction is measured against.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class JourneyGameActivityTest {
    /** Starts the app as the launcher does, with window focus given. */
    static ActivityController<JourneyGameActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<JourneyGameActivity> controller =
            Robolectric.buildActivity(JourneyGameActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Shows (bottom > 0) or hides the IME with that inset bottom in pixels. */
    static void setIme(JourneyGameActivity activity, int bottom) {
        View decor = activity.getWindow().getDecorView();
        InsetsController ime = decor.getViewRootImpl().getInsetsController();
        // Copies the live insets state and replaces only the IME source, so other insets stay as
        // they are.
        InsetsState state = new InsetsState(ime.getState(), true);
        state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
            .setFrame(new Rect(0, decor.getHeight() - bottom, decor.getWidth(), decor.getHeight()))
            .setVisible(bottom > 0);
        ime.onStateChanged(state);
        // Idling delivers the inset change to the activity's listeners before callers read the
        // fraction.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when no alert dialog has been shown in the test.
     */
    static AlertDialog latestDialog() { return (AlertDialog)ShadowAlertDialog.getLatestAlertDialog(); }

    /** Presses one of the dialog's buttons, as a user does, and lets its listeners run. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each back that reaches the game logs one entry under this tag, so the count is the number of
     * backs delivered.
     */
    static int backsToGame() { return ShadowLog.getLogsForTag("Unity").size(); }

    @Test public void launcherIntentStartsTheGameWithTheAppLabel() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(JourneyGameActivity.class.getName(), intent.getComponent().getClassName());
        JourneyGameActivity activity = launch().get();
        assertEquals("국토대장정", app.getString(R.string.app_name));
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
        assertTrue(activity.hasWindowFocus());
    }

    @Test public void installTimeIsThePackagesFirstInstallTime() {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launch, so the activity reads this value from the package info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = 1_700_000_000_000L;
        assertEquals(1_700_000_000_000L, launch().get().getPlayInviteInstallTime());
    }

    @Test public void keyboardFractionFollowsTheImeOnLayoutAndPoll() {
        ActivityController<JourneyGameActivity> controller = launch();
        JourneyGameActivity activity = controller.get();
        assertEquals(0f, activity.getKeyboardHeightFraction(), 0f);
        assertEquals(2400, activity.getWindow().getDecorView().getHeight());
        setIme(activity, 900);
        // 900 / 2400 = 0.375.
        assertEquals(0.375f, activity.getKeyboardHeightFraction(), 1e-6f);
        setIme(activity, 0);
        assertEquals(0f, activity.getKeyboardHeightFraction(), 0f);
        // Only the poll keeps a task scheduled while resumed, and pause ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        controller.pause();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test public void backHidesAnOpenKeyboardElseGoesToTheGameOnKeyUp() {
        JourneyGameActivity activity = launch().get();
        InputMethodManager im = activity.getSystemService(InputMethodManager.class);
        setIme(activity, 900);
        im.showSoftInput(activity.getWindow().getDecorView(), 0);
        assertTrue(shadowOf(im).isSoftInputVisible());
        // With the keyboard open, back only hides it and sends nothing to the game.
        activity.onBackPressed();
        assertFalse(shadowOf(im).isSoftInputVisible());
        assertEquals(0, backsToGame());
        setIme(activity, 0);
        // Key down is consumed but sends nothing, and a key up flagged canceled is consumed
        // without sending either.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, backsToGame());
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeFlags(
            new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED)));
        assertEquals(0, backsToGame());
        // A plain key up sends one back and onBackPressed sends another, giving two entries, and
        // the activity stays open.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertEquals(2, backsToGame());
        assertEquals("GuktoJourney OnAndroidBack ", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertFalse(activity.isFinishing());
    }

    @Test public void api33BackCallbackGoesToTheGameUntilDestroy() {
        // Opting in before launch makes the activity register a callback on the window's back
        // dispatcher; invoking it sends one back to the game, and destroy unregisters it, leaving
        // no top callback.
        RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        ActivityController<JourneyGameActivity> controller = launch();
        WindowOnBackInvokedDispatcher dispatcher =
            controller.get().getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(1, backsToGame());
        controller.pause().stop().destroy();
        assertEquals(null, dispatcher.getTopCallback());
    }
}
