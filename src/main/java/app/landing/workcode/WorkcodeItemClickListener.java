/*
 * Handles a tap on a workcode row, reading the id, workcode and remark shown in that row. If the
 * tapped id has children it clears `"workcodeselected"` and asks `WorkcodeParentFragment` to show
 * that level. Otherwise it saves the selection to preferences and reports success through the
 * fragment's `callback`.
 */
package app.landing.workcode;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixririx.qfmaster.R;

import common.PrefsUtils;

public class WorkcodeItemClickListener implements AdapterView.OnItemClickListener {
  public final WorkcodeChildrenFragment parentFragment;

  public WorkcodeItemClickListener(WorkcodeChildrenFragment parentFragment) {
    this.parentFragment = parentFragment;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String idParent = ((TextView) view.findViewById(R.id.tv_dialog_id)).getText().toString();
    // The workcode text must be numeric, or `parseInt` throws.
    int workcode = Integer.parseInt(((TextView) view.findViewById(R.id.tv_dialog_workcode)).getText().toString());
    String remark = ((TextView) view.findViewById(R.id.tv_dialog_remark)).getText().toString();

    // Replaces the fragment's `childWorkcodes` with the tapped row's children; the size check
    // below decides between drilling down and selecting.
    WorkcodeChildrenFragment.reloadWorkcodes(parentFragment, idParent);
    if (parentFragment.childWorkcodes.size() > 0) {
      PrefsUtils.putBoolean(parentFragment.prefs, "workcodeselected", false);
      parentFragment.parentFragment.showWorkcodeFragment(idParent);
      view.setBackgroundColor(Color.WHITE);
    } else {

      PrefsUtils.putBoolean(parentFragment.prefs, "workcodeselected", true);
      PrefsUtils.putInt(parentFragment.prefs, "workcodeid", workcode);
      PrefsUtils.putString(parentFragment.prefs, "workcoderemark", remark);

      // `setCallback` must have been called first, because `callback` is used here without a null
      // check.
      parentFragment.callback.onResult(true);

    }
  }
}
