/*
 * Shows the shared result dialog for a finished face match, passing the fragment's current user,
 * last success flag and top view height, along with the task's match score.
 */
package app.home.face;

import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;

public class ResultDialogRunner implements Runnable {
    public final HomeFaceFragment.FaceMatchTask holder;
    public ResultDialogRunner(HomeFaceFragment.FaceMatchTask holder) {
        this.holder = holder;
    }
    @Override
    public void run() {
        ResultDialog resultDialog = ResultDialog.getInstance();
        // The personId is parsed as an int, so a non-numeric id throws NumberFormatException
        // inside run.
        resultDialog.showWithMask(holder.fragment.getActivity(), holder.fragment.getContext(), 2, Integer.parseInt(holder.fragment.currentUser.personId), holder.fragment.lastResultSuccess, holder.fragment.topViewHeight, holder.matchScore);
    }
}
