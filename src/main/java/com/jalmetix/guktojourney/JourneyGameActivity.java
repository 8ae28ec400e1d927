/*
 * Hosts the Unity game and exposes helpers to it: install time, the Play referrer lookup, the
 * privacy dialog and the keyboard height. Keyboard height is recomputed on each global layout, on
 * an 80 ms poll while resumed, and before back is handled, and is kept as a fraction of the window
 * height. Back from keys, onBackPressed or the API 33 dispatcher first hides an open keyboard, and
 * otherwise goes to the game.
 */
package com.jalmetix.guktojourney;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerGameActivity;

public final class JourneyGameActivity extends UnityPlayerGameActivity {
    private final JourneyPlayReferrer playReferrer = new JourneyPlayReferrer();

    public long getPlayInviteInstallTime() {
        return JourneyPlayReferrer.installTime(this);
    }

    /**
     * begin posts its own work to the UI thread, so no hop is needed here.
     */
    public void beginPlayRoomReferrer() {
        playReferrer.begin(this);
    }

    /**
     * Returns null while a lookup runs, otherwise "", "retry" or a 48-character invite token.
     */
    public String getPlayRoomReferrer() {
        return playReferrer.result();
    }

    public void cancelPlayRoomReferrer() {
        // The referrer's connection state is only touched on the UI thread.
        runOnUiThread(playReferrer::cancel);
    }

    public void showJourneyPrivacy() {
        runOnUiThread(() -> JourneyPrivacy.show(this));
    }

    /**
     * Held in a field so onDestroy can remove this same instance.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::updateKeyboardHeight;
    private final Runnable keyboardPoll = new Runnable() {
        @Override public void run() { updateKeyboardHeight(); decor.postDelayed(this, 80); }
    };
    private OnBackInvokedCallback backCallback;
    private View decor;
    /**
     * Volatile because it is written on the UI thread but read through getKeyboardHeightFraction
     * by whatever thread calls it.
     */
    private volatile float keyboardHeightFraction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decor = getWindow().getDecorView();
        // From API 30 the window isn't resized for the keyboard; the height comes from IME insets
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // On API 33 and later, back arrives through this callback instead of onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = this::sendBackToGame;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (decor != null) decor.post(keyboardPoll);
    }

    @Override protected void onPause() {
        if (decor != null) decor.removeCallbacks(keyboardPoll);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Ends an age dialog this activity owns, and any referrer connection, before teardown.
        JourneyAdAudience.close(this);
        playReferrer.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        }
        // Removing from an observer that is no longer alive throws, hence the check.
        if (decor != null && decor.getViewTreeObserver().isAlive()) {
            decor.removeCallbacks(keyboardPoll);
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDestroy();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
        // Never forward the matching ACTION_DOWN when handling the release.
        if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) sendBackToGame();
        // Both the down and up events of back are consumed, so the system's default back handling
        // never runs.
        return true;
    }

    @Override public void onBackPressed() { sendBackToGame(); }

    private void sendBackToGame() {
        // Refreshed first so the choice uses the current insets, not the last poll.
        updateKeyboardHeight();
        if (keyboardHeightFraction > 0f) {
            InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(decor.getWindowToken(), 0);
        } else {
            UnityPlayer.UnitySendMessage("GuktoJourney", "OnAndroidBack", "");
        }
    }

    private void updateKeyboardHeight() {
        int bottom = 0;
        WindowInsets insets = decor.getRootWindowInsets();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
            int ime = WindowInsets.Type.ime();
            // On API 30 and later, the IME inset's bottom edge counts only while the keyboard is
            // visible.
            if (insets.isVisible(ime)) bottom = insets.getInsets(ime).bottom;
        } else {
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            int hidden = decor.getHeight() - visible.bottom;
            // On older versions, the window area hidden below the visible frame counts only above
            // 100 dp, for example more than 275 px at density 2.75.
            if (hidden > 100f * getResources().getDisplayMetrics().density) bottom = hidden;
        }
        // Clamped to 0..1, with the height floored at 1 to avoid dividing by zero; for example,
        // 900 px over a 2400 px window gives 0.375.
        keyboardHeightFraction = bottom <= 0 ? 0f :
            Math.max(0f, Math.min(1f, bottom / (float)Math.max(1, decor.getHeight())));
    }

    public float getKeyboardHeightFraction() { return keyboardHeightFraction; }
}
