/*
 * Handles the website click. On devices whose model name matches a fixed value, it shows the site
 * address in the fragment's shared alert dialog. Elsewhere it opens an app chooser to view the
 * site.
 */
package admin.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixririx.qfmaster.R;

public class WebsiteClickListener
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public WebsiteClickListener(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (Build.MODEL.equalsIgnoreCase("horus")) {
      fragment.alertDialog.setTitleText(fragment.getResources().getString(R.string.label_website));
      // The dialog text is dialog_website followed by the site address, overwriting whatever the
      // shared dialog showed last.
      fragment.alertDialog.setContentText(fragment.getResources().getString(R.string.dialog_website) + " https://www.vendor.example/");
      fragment.alertDialog.show();
    } else {
      try
      {
      Uri uri = Uri.parse("https://www.vendor.example/");
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
      }
      catch (Exception ex) {}
    }
  }
}
