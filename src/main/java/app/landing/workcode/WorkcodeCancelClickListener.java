/*
 * Click listener that closes the workcode screen by setting `RESULT_CANCELED` on the parent
 * fragment's activity and then finishing it, so the caller receives a cancel result.
 */
package app.landing.workcode;

import android.app.Activity;
import android.view.View;

import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeParentFragment;

public class WorkcodeCancelClickListener implements View.OnClickListener {

    public final WorkcodeParentFragment parentFragment;

    public WorkcodeCancelClickListener(WorkcodeParentFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public void onClick(View view) {
        parentFragment.activity.setResult(Activity.RESULT_CANCELED);
        parentFragment.activity.finish();
    }
}
