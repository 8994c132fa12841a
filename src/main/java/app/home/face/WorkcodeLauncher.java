/*
 * Opens the work-code screen for the matched user with the uid as an extra, started through the
 * home fragment with request code 100 so the result returns there, and with no transition
 * animation.
 */
package app.home.face;

import android.content.Intent;
import android.os.Bundle;

import com.ixririx.qfmaster.platformTA.home.workcode.WorkcodeActivity;

public class WorkcodeLauncher implements Runnable {
    public final HomeFaceFragment.FaceMatchTask holder;
    public WorkcodeLauncher(HomeFaceFragment.FaceMatchTask holder) {
        this.holder = holder;
    }
    @Override
    public void run() {
        Intent intent = new Intent(holder.fragment.getActivity(), WorkcodeActivity.class);
        Bundle bundle = new Bundle();
        // A non-numeric personId makes parseInt throw NumberFormatException before the screen
        // opens.
        bundle.putInt("uid", Integer.parseInt(holder.fragment.currentUser.personId));
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        holder.fragment.homeFragment.startActivityForResult(intent, 100);
        holder.fragment.getActivity().overridePendingTransition(0, 0);
    }
}
