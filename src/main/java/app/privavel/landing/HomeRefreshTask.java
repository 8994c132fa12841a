/*
 * Calls _face_HomeActivity.initFaceSdk and then reposts itself on the activity's handler. Once
 * first posted, it repeats every 180000 ms (three minutes).
 */
package app.privavel.landing;

import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

public class HomeRefreshTask implements Runnable {
    public final _face_HomeActivity activity;

    public HomeRefreshTask(_face_HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        _face_HomeActivity.initFaceSdk(activity);

        activity.handler.postDelayed(this, 180000);
    }
}
