package app.admin.menu;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.DoorObject;

import java.util.ArrayList;
import java.util.HashMap;

import admin.login.EnrollFaceFragment;
import app.access.schedule.DoorInfoPagerAdapter;

/**
 * User details of the door-access admin: the face enrolment screen of EnrollFaceFragment, plus
 * one page per door the user's access group may open, with the per-day access times and this
 * week's holidays of the user's divisions.
 */
public class FaceEnrollFragment extends EnrollFaceFragment {

    public ViewPager viewPager;
    public String groupName;
    public ArrayList<DoorObject> doors = new ArrayList<>();
    public String hierarchyDivisionIDs = "";

    public FaceEnrollFragment() {
    }

    public FaceEnrollFragment(String name, int userID, String groupName, int templateCount, int qrCount,
                              ArrayList<DoorObject> doors, int uid, String employeeID, String hierarchyDivisionIDs) {
        super(name, userID, groupName, templateCount, qrCount, doors, uid, employeeID);
        this.groupName = groupName;
        this.doors = doors;
        this.hierarchyDivisionIDs = hierarchyDivisionIDs;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The details page (not the enrolment) shows the user and the door pages.
        if (!isEnrollClick) {
            accessDetailGroup.setVisibility(View.VISIBLE);
        }
        viewPager = view.findViewById(R.id.viewPager);

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getContext());
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        HashMap<Integer, String> holidays = new HashMap<>();
        try {
            holidays = databaseHelper.getCurrentWeekHoliday(db, hierarchyDivisionIDs == null ? "" : hierarchyDivisionIDs);
        } catch (RuntimeException e) {
            // A user without division ids has no holidays.
            Log.d("FaceEnrollFragment", "no holidays: " + e);
        }
        viewPager.setAdapter(new DoorInfoPagerAdapter(getContext(), groupName, doors, holidays));
        viewPager.post(new LayoutHeightUpdater(this));
    }
}
