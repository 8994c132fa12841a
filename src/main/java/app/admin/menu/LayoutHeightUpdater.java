/*
 * Resizes the fragment's viewPager to fit its tallest page. For each layout in the static
 * DoorInfoPagerAdapter.layouts list, it adds up the heights of the direct children and keeps the
 * largest sum. It then sets the pager height to that sum plus 120 pixels; a null list leaves the
 * pager unchanged.
 */
package app.admin.menu;

import android.view.ViewGroup;

import app.access.schedule.DoorInfoPagerAdapter;

public class LayoutHeightUpdater implements Runnable{

    public final FaceEnrollFragment fragment;

    public LayoutHeightUpdater(FaceEnrollFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (DoorInfoPagerAdapter.layouts != null) {
            int largestHeight = 0;
            for (int i = 0; i < DoorInfoPagerAdapter.layouts.size(); i++) {
                int currentPageHeight = 0;
                for (int j = 0; j < DoorInfoPagerAdapter.layouts.get(i).getChildCount(); j++)
                    currentPageHeight += DoorInfoPagerAdapter.layouts.get(i).getChildAt(j).getHeight();

                // If pages sum to 300 and 450, the largest is 450 and the pager becomes 570. An
                // empty list leaves 0, so the height becomes 120.
                if (largestHeight == 0 || currentPageHeight > largestHeight)
                    largestHeight = currentPageHeight;
            }

            ViewGroup.LayoutParams layoutParams = fragment.viewPager.getLayoutParams();
            layoutParams.height = largestHeight + 120;
            fragment.viewPager.setLayoutParams(layoutParams);
        }
    }
}
