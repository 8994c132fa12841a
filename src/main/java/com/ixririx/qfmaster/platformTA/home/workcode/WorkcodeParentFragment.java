/*
 * Shows the work code pages of WorkcodeActivity in a ViewPager and runs the confirmation
 * countdown. showWorkcodeFragment cuts every page after the current one and appends a
 * WorkcodeChildrenFragment for the given id, goToPreviousPage steps back, and child pages report
 * through onResult. onResult restarts a three-second CountDownTimer that shows the confirm button;
 * when it ends or the button is pressed, the activity finishes with RESULT_OK. The
 * "workcodeoption" preference decides whether skip is shown, and an empty "workcodelist" shows a
 * no-work-code layout and starts the countdown at once.
 */
package com.ixririx.qfmaster.platformTA.home.workcode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.ixririx.qfmaster.R;

import app.landing.workcode.WorkcodeCallback;
import app.landing.workcode.WorkcodeCancelClickListener;
import app.landing.workcode.WorkcodeChildrenFragment;

import java.util.ArrayList;

public class WorkcodeParentFragment extends Fragment implements WorkcodeCallback {

    public Context context;
    public WorkcodeActivity activity;
    public ViewPager pager;
    public WorkcodePagerAdapter pagerAdapter;
    public LinearLayout noWorkcodeLayout, confirmButton, defaultConfirmButton;
    public Button skipButton;
    public FrameLayout countdownLayout;
    public TextView countdownText;
    /**
     * countdownValue is the number shown on the next tick; confirmWidth and confirmHeight hold 150
     * by 50 dp converted to pixels.
     */
    public int workcodeOption, countdownValue, confirmWidth, confirmHeight;
    public SharedPreferences preferences;
    public boolean countdownRunning;

    /**
     * Three seconds with one-second ticks. Each tick swaps the disabled default button for the
     * clickable confirm button, shows countdownValue and lowers it, so the label counts down from
     * onResult's 3; onFinish completes the choice just as a confirm click does.
     */
    public CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long l) {
            countdownLayout.setVisibility(View.VISIBLE);
            defaultConfirmButton.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setClickable(true);
            // With option 1 the confirm button takes the same fixed 150 by 50 dp size as the
            // default button set in onCreateView.
            if (workcodeOption == 1) {
                if (confirmButton != null) {
                    Log.d("density", confirmWidth + " " + confirmHeight);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(confirmWidth, confirmHeight);
                    confirmButton.setLayoutParams(layoutParams);
                }
            }
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            });
            countdownText.setText(String.valueOf(countdownValue));
            countdownValue--;
            Log.d("countdown", String.valueOf(countdownValue));
        }

        @Override
        public void onFinish() {
            Log.d("countdown", "DONE!");
            countdownRunning = false;
            countdownLayout.setVisibility(View.GONE);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof WorkcodeActivity) {
            this.activity = (WorkcodeActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workcode_parent, container, false);
        context = requireActivity().getApplicationContext();
        preferences = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);

        SharedPreferences baseActivityPerf = context.getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        // The cast requires the host to be WorkcodeActivity, and it overwrites whatever onAttach
        // stored.
        activity = (WorkcodeActivity) requireActivity();
        workcodeOption = preferences.getInt("workcodeoption", 0);
        pager = (ViewPager) rootView.findViewById(R.id.workcode_pager);
        pagerAdapter = new WorkcodePagerAdapter(getFragmentManager(), context, this.pager);
        pager.setAdapter(pagerAdapter);

        confirmWidth = dpToPx(150);
        confirmHeight = dpToPx(50);

        countdownLayout = rootView.findViewById(R.id.fl_workcode_countdown);
        ProgressBar countdownCircle = rootView.findViewById(R.id.pb_workcode_countdown);
        countdownText = rootView.findViewById(R.id.tv_workcode_countdown);
        noWorkcodeLayout = rootView.findViewById(R.id.ll_no_workcode);

        confirmButton = (LinearLayout) rootView.findViewById(R.id.btn_workcode_confirm);
        confirmButton.setClickable(true);
        defaultConfirmButton = (LinearLayout) rootView.findViewById(R.id.btn_workcode_confirm_default);
        defaultConfirmButton.setClickable(false);
        skipButton = (Button) rootView.findViewById(R.id.btn_workcode_skip);
        skipButton.setOnClickListener(new WorkcodeCancelClickListener(this));
        TextView confirmText = (TextView) rootView.findViewById(R.id.tv_workcode_confirm);
        // Option 1 hides skip, leaving the confirm button and the countdown as ways forward; any
        // other value shows skip beside the default button.
        if (workcodeOption == 1) {
            skipButton.setVisibility(View.GONE);
            defaultConfirmButton.setVisibility(View.VISIBLE);
            Log.d("density", confirmWidth + " " + confirmHeight);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(confirmWidth, confirmHeight);
            defaultConfirmButton.setLayoutParams(layoutParams);
        } else {
            skipButton.setVisibility(View.VISIBLE);
            defaultConfirmButton.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    public final int dpToPx(int dp) {
        // Scales by display density and rounds to the nearest pixel; for example, 50 dp at density
        // 1.5 gives 75.
        return Math.round(dp * requireContext().getResources().getDisplayMetrics().density);
    }

    public void showWorkcodeFragment(String id) {
        WorkcodePagerAdapter adapter = this.pagerAdapter;
        int currPage = this.pager.getCurrentItem();
        int pageCount = adapter.fragments.size();
        // drop every page after the current one
        int index = pageCount - 1;
        // For example, with 4 pages and page 1 current, indexes 3 and 2 are removed, the loop
        // stops at 1, and 2 pages remain; with no pages yet the block is skipped.
        if (pageCount > currPage) {
            do {
                if (index == currPage) {
                    break;
                }
                adapter.fragments.remove(index);
            } while (--index >= 0);
        }

        // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild its pages
        // from the shortened list.
        adapter.notifyDataSetChanged();

        if (!id.equalsIgnoreCase("0"))
            this.activity.backBtn.setVisibility(View.VISIBLE);

        Bundle sendData = new Bundle();
        sendData.putString("id", id);

        WorkcodeChildrenFragment nextFrag = new WorkcodeChildrenFragment();
        nextFrag.setArguments(sendData); // SET TO THE NEXT FRAGMENT

        pagerAdapter.fragments.add(nextFrag);
        pagerAdapter.notifyDataSetChanged();

        nextFrag.setCallback(this);
        String workCode = preferences.getString("workcodelist", "");
        // The key is absent ("" by default) or holds an empty JSON array or object. The new page
        // stays in the list, but the pager is hidden behind the no-work-code layout and the
        // countdown starts straight away.
        if (workCode.equalsIgnoreCase("") || workCode.equalsIgnoreCase("{}") || workCode.equalsIgnoreCase("[]") || workCode.isEmpty()) {
            noWorkcodeLayout.setVisibility(View.VISIBLE);
            this.onResult(true);
            pager.setVisibility(View.GONE);
        }
        // Moves to the appended page; on the first call the pager holds one page, and ViewPager
        // clamps item 1 to 0.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void goToPreviousPage() {
        // Stepping back onto page 0 hides the back button again; from page 0 itself the target is
        // -1, which ViewPager clamps to 0.
        if(pager.getCurrentItem() - 1 == 0) {
            this.activity.backBtn.setVisibility(View.GONE);
            this.pager.setCurrentItem(0);
        } else {
            this.pager.setCurrentItem(this.pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onResult(Boolean result) {
        // The timer is assigned along with the field, so the first branch is taken: each call
        // cancels a running countdown and starts a fresh one from 3, whatever result is.
        countdownValue = 3;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.start();
        } else {
            if (result) {
                countdownTimer.start();
            }
        }
    }

    public static class WorkcodePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages in pager order; showWorkcodeFragment edits this list directly and then notifies
         * the adapter.
         */
        public final ArrayList<Fragment> fragments = new ArrayList();

        public WorkcodePagerAdapter(FragmentManager fm, Context context, ViewPager pager) {
            super(fm);
        }

        public Fragment getItem(int index) {
            return (WorkcodeChildrenFragment) this.fragments.get(index);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public int getItemPosition(Object obj) {
            // Reporting every page as gone makes each notifyDataSetChanged recreate all pages from
            // the list, so removed pages are not reused at their old positions.
            return POSITION_NONE;
        }
    }

}
