/*
 * Asks for the user's age once in a native dialog and keeps only a minor-or-adult bracket, as a
 * one-byte no-backup file. begin makes a single static Gate current and posts prompt to the UI
 * thread. prompt either reuses a stored bracket or shows the dialog, and remember writes the
 * answer and settles the gate. status reports UNKNOWN while the gate is pending, then its final
 * value; cancel and close end a pending gate as DISMISSED. All shared state is guarded by the
 * class monitor, which the dismiss listener also takes.
 */
package com.jalmetix.guktojourney;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

// Native age gate for ad audience classification. Only the age bracket is stored on the device.
public final class JourneyAdAudience {
    /**
     * Outcomes reported by status; MINOR and ADULT are also the byte values written to the record
     * file.
     */
    static final int UNKNOWN = 0;
    static final int MINOR = 1;
    static final int ADULT = 2;
    static final int DISMISSED = 3;

    /**
     * One age request. Its id comes from the static counter, and the weak owner lets close match
     * an activity without the static current field keeping that activity alive.
     */
    private static final class Gate {
        final int id = ++nextId;
        final WeakReference<Activity> owner;
        int result = UNKNOWN;
        /**
         * Set and cleared on the UI thread, so cancel can close the open dialog.
         */
        AlertDialog dialog;
        Gate(Activity activity) { owner = new WeakReference<>(activity); }
    }

    private static int nextId;
    private static Gate current;

    private JourneyAdAudience() {}

    private static AtomicFile record(Activity activity) {
        return new AtomicFile(new File(activity.getNoBackupFilesDir(), "coupon-ad-audience-v1"));
    }

    /**
     * Gives MINOR or ADULT only when the file holds exactly one byte equal to 1 or 2. A missing
     * file makes readFully throw, and that, any other content or a read error all yield UNKNOWN.
     */
    static int stored(Activity activity) {
        try {
            byte[] bytes = record(activity).readFully();
            if (bytes.length == 1 && (bytes[0] == MINOR || bytes[0] == ADULT)) return bytes[0];
        } catch (IOException ignored) {}
        return UNKNOWN;
    }

    /**
     * Accepts one to three digits up to 120 and splits at 18. For example, "007" gives 7 and
     * MINOR, "18" gives ADULT, and "121", "-5" or "" give UNKNOWN.
     */
    static int classify(String age) {
        if (age == null || !age.matches("[0-9]{1,3}")) return UNKNOWN;
        int value = Integer.parseInt(age);
        if (value > 120) return UNKNOWN;
        return value < 18 ? MINOR : ADULT;
    }

    /**
     * Returns 0 (UNKNOWN) when the activity can't show a dialog or another request is still
     * pending; otherwise it returns the new id, which starts at 1. A finished gate is replaced, so
     * its old id then reads DISMISSED.
     */
    public static synchronized int begin(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
            || current != null && current.result == UNKNOWN) {
            return UNKNOWN;
        }
        Gate gate = new Gate(activity);
        current = gate;
        // By the time this runs, the gate may already have been replaced or cancelled, which is
        // why prompt rechecks it.
        activity.runOnUiThread(() -> prompt(activity, gate));
        return gate.id;
    }

    /**
     * Ids of replaced gates, and the 0 from a refused begin, read as DISMISSED rather than
     * pending.
     */
    public static synchronized int status(int requestId) {
        return current != null && current.id == requestId ? current.result : DISMISSED;
    }

    /**
     * The result is set before the dialog closes, so the dismiss listener leaves DISMISSED in
     * place. On the main thread, as from onDestroy, the dialog closes at once, before the
     * activity's teardown; from another thread, dismiss posts itself to the main thread.
     */
    public static synchronized void cancel(int requestId) {
        if (current == null || current.id != requestId || current.result != UNKNOWN) return;
        Gate gate = current;
        gate.result = DISMISSED;
        if (gate.dialog != null) gate.dialog.dismiss();
    }

    static synchronized void close(Activity activity) {
        // Cancels only a gate this activity started.
        if (current != null && current.owner.get() == activity) cancel(current.id);
    }

    private static synchronized void prompt(Activity activity, Gate gate) {
        if (current != gate || gate.result != UNKNOWN) return;
        if (activity.isFinishing() || activity.isDestroyed()) { gate.result = DISMISSED; return; }
        int stored = stored(activity);
        // A bracket saved from an earlier answer settles the gate without showing a dialog.
        if (stored != UNKNOWN) { gate.result = stored; return; }

        EditText input = new EditText(activity);
        input.setHint("만 나이");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Three characters cover every age classify accepts. Autofill, saved view state and
        // personalized keyboard learning are turned off so the typed number isn't kept.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        input.setSaveEnabled(false);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        FrameLayout content = new FrameLayout(activity);
        // 24 dp in pixels, for example 72 px at density 3.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, 0, padding, 0);
        content.addView(input);

        // The positive button gets a null listener here and its real one after show, because the
        // default listener would close the dialog even on invalid input.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("광고 이용 연령 확인")
            .setMessage("현재 만 나이를 입력해 주세요. 입력한 숫자는 저장하거나 전송하지 않고, 광고에 적용할 연령 구분만 이 기기에 저장합니다.")
            .setView(content)
            .setPositiveButton("확인", null).setNegativeButton("나중에", null).create();
        gate.dialog = dialog;
        // Runs however the dialog closes, including the second button and back. Anything that
        // hasn't set a result by then counts as DISMISSED.
        dialog.setOnDismissListener(ignored -> {
            synchronized (JourneyAdAudience.class) {
                gate.dialog = null;
                if (gate.result == UNKNOWN) gate.result = DISMISSED;
            }
        });
        dialog.show();
        // getButton returns the button only once the dialog is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            int classified = classify(input.getText().toString().trim());
            if (classified == UNKNOWN) { input.setError("만 나이를 숫자로 입력해 주세요."); return; }
            // Sets the result before dismiss, so the dismiss listener won't overwrite it.
            remember(activity, gate, classified);
            dialog.dismiss();
        });
        // The keyboard's done action goes through the same validation as the button.
        input.setOnEditorActionListener((ignored, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        });
    }

    /**
     * Rechecks the gate, since it may have been cancelled while the dialog was open. write(int)
     * stores the low byte, 1 or 2. The result becomes the bracket only after finishWrite succeeds;
     * a write error discards the partial file and ends the gate as DISMISSED.
     */
    private static synchronized void remember(Activity activity, Gate gate, int value) {
        if (current != gate || gate.result != UNKNOWN) return;
        AtomicFile file = record(activity);
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(value);
            file.finishWrite(output);
            gate.result = value;
        } catch (IOException error) {
            if (output != null) file.failWrite(output);
            gate.result = DISMISSED;
        }
    }
}
