/*
 * Forwards a tap on the policy text label to the fragment's policybtn by performing a click on it,
 * so both run the same handler.
 */
package admin.login;

import android.view.View;

public class PolicyClickListener implements View.OnClickListener {

    public final AdminConfigFragment fragment;


    public PolicyClickListener(AdminConfigFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.policybtn.performClick();
    }
}
