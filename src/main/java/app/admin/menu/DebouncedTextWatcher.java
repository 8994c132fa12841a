/*
 * Debounces typing in the search field of AccessRecordFragment. Each text change cancels any
 * pending timer stored on the fragment and starts a new 200 ms one. Only when it runs out does the
 * fragment clear searchApplied and filter its records by the current text. The timer lives on the
 * fragment, so it survives between calls to this watcher.
 */
package app.admin.menu;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;

public class DebouncedTextWatcher implements TextWatcher {

    public final AccessRecordFragment fragment;

    public DebouncedTextWatcher(AccessRecordFragment accessRecordFragment) {
        fragment = accessRecordFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // No timer is pending on the first change, so one is only started.
        if (fragment.countDownTimer == null) {
            fragment.countDownTimer = new CountDownTimer(200, 200) {
                public void onTick(long p0) {
                }

                public void onFinish() {
                    fragment.searchApplied = false;
                    // editable is the field's live text object, so toString() here reads the text
                    // as it stands when the timer fires.
                    fragment.filterRecords(editable.toString());
                }
            }.start();
        } else {
            // Cancelling the pending timer restarts the wait, e.g. three letters typed 100 ms
            // apart give one filterRecords call, 200 ms after the last letter.
            fragment.countDownTimer.cancel();
            fragment.countDownTimer = new CountDownTimer(200, 200) {
                public void onTick(long p0) {
                }

                public void onFinish() {
                    fragment.searchApplied = false;
                    fragment.filterRecords(editable.toString());
                }
            }.start();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
