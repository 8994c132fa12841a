/*
 * Forwards any click on this view to the fragment's contact-us button, running that button's own
 * listener.
 */
package admin.login;

import android.view.View;

public class TextClickForwarder
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public TextClickForwarder(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    fragment.contactusbtn.performClick();
  }
}
