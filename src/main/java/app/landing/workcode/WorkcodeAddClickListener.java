/*
 * Click listener that calls `goToPreviousPage()` on the `WorkcodeActivity`'s `parentFragment`.
 */
package app.landing.workcode;

import android.view.View;

import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeActivity;

public class WorkcodeAddClickListener implements View.OnClickListener {
  public final WorkcodeActivity activity;

  public WorkcodeAddClickListener(WorkcodeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.parentFragment.goToPreviousPage();
  }
}
