/*
 * Forwards any click on this view to the fragment's website button, running whatever listener that
 * button has.
 */
package admin.login;

import android.view.View;

public class ButtonClickForwarder
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public ButtonClickForwarder(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    fragment.websitebtn.performClick();
  }
}
