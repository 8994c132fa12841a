/*
 * Lists the workcodes whose parent matches the `"id"` argument. `onCreateView` binds views and
 * preferences, then filters the `"workcodelist"` JSON stored in `"system_preference"` into
 * `childWorkcodes`. It shows them through `WorkCodeAdapter` and sizes the list height from the
 * rows. Row clicks go to `WorkcodeItemClickListener`, which re-filters through `reloadWorkcodes`
 * and either drills into children via `WorkcodeParentFragment` or saves the pick and fires
 * `callback`.
 */
package app.landing.workcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.access.schedule.WorkCodeAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeActivity;
import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeParentFragment;
import com.ixririx.qfmaster.utils.object.WorkCodeInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WorkcodeChildrenFragment extends Fragment {

  public View view;
  public ListView listView;
  public Context context;

  public List<WorkCodeInfo> allWorkcodes;
  public List<WorkCodeInfo> childWorkcodes;
  public String parentId;
  public WorkcodeParentFragment parentFragment;
  public WorkcodeCallback callback;
  public SharedPreferences prefs;
  /**
   * A spec with no size limit, so each row measures to its natural height.
   */
  public static final int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_workcode_children, container, false);

    // The `"id"` argument must be present and numeric, because `loadWorkcodes` passes it to
    // `Integer.parseInt`.
    parentId = getArguments().getString("id");

    // Must run before `loadWorkcodes`, which reads the `prefs` set here.
    bindViews();

    loadWorkcodes(parentId);

    WorkCodeAdapter customAdapter = new WorkCodeAdapter(context, childWorkcodes);
    listView.setAdapter(customAdapter);
    customAdapter.notifyDataSetChanged();
    // Runs after `setAdapter` because the height is measured through `listView.getAdapter()`.
    setListViewHeightBasedOnItems(listView, childWorkcodes);

    return view;
  }

  protected void bindViews() {
    context = requireActivity().getApplicationContext();
    WorkcodeActivity workcodeActivity = (WorkcodeActivity) requireActivity();
    prefs = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
    parentFragment = (WorkcodeParentFragment) getFragmentManager().findFragmentById(R.id.fragmentParent);
    listView = view.findViewById(R.id.lv_workcode);
    listView.setOnItemClickListener(new WorkcodeItemClickListener(this));
  }

  // sizes the list to its rows, showing at most eight
  private void setListViewHeightBasedOnItems(ListView listView, List<WorkCodeInfo> items) {
    ListAdapter listAdapter = listView.getAdapter();
    int numberOfItems = listAdapter.getCount();

    int totalItemsHeight = 0;
    for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
      View item = listAdapter.getView(itemPos, null, listView);

      item.measure(unspecifiedSpec, unspecifiedSpec);
      totalItemsHeight += item.getMeasuredHeight();
    }

    int totalDividersHeight = listView.getDividerHeight() *
            (numberOfItems);

    int listViewTotalHeight;

    if (items.size() > 8) {
      // With more than eight items the height is the average row plus divider, times eight. For
      // example, 10 rows of 50 with divider 1 give 510, then 510 / 10 * 8 = 408.
      listViewTotalHeight = (totalItemsHeight + totalDividersHeight) / items.size() * 8;
    } else {
      listViewTotalHeight = totalItemsHeight + totalDividersHeight;
    }

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, listViewTotalHeight);
    listView.setLayoutParams(params);
  }

  /**
   * Rebuilds both lists from preferences on each call, replacing the previous ones. For id 3 and
   * stored entries with `parentid` 0, 0 and 3, only the last is kept, while id 0 keeps the
   * top-level pair. An unparseable id throws `NumberFormatException`.
   */
  public final void loadWorkcodes(String parentId) {
    int id = Integer.parseInt(parentId);
    boolean isParent = id == 0;
    String objstr;
    SharedPreferences preferences;
    Gson gson;
    Type fooType;

    gson = new Gson();
    preferences = prefs;
    objstr = preferences.getString("workcodelist", "");
    fooType = new TypeToken<List<WorkCodeInfo>>() {
    }.getType();

    childWorkcodes = new ArrayList<>();
    allWorkcodes = new ArrayList<>();

    // Gson returns null for the empty default, which leads to the log branch and leaves
    // `childWorkcodes` empty.
    allWorkcodes = gson.fromJson(objstr, fooType);

    if (allWorkcodes != null) {
      for (int i = 0; i < allWorkcodes.size(); i++) {
        WorkCodeInfo info = allWorkcodes.get(i);
        int parentid = info.parentid;
        if (isParent ? parentid == 0 : (id == parentid)) {
          childWorkcodes.add(info);
        }
      }
    } else {
      Log.e("workcode", "workcodeList is Empty! ");
    }


  }

  /**
   * Refreshes the given fragment's lists in place and does not touch its adapter.
   */
  public static void reloadWorkcodes(WorkcodeChildrenFragment frag, String id) {
    frag.loadWorkcodes(id);

  }

  public void setCallback(WorkcodeCallback callback) {
    this.callback = callback;
  }

}
