/*
 * Handles the privacy-policy click. On devices whose model name matches a fixed value, it shows
 * the policy address in the fragment's shared alert dialog. Elsewhere it opens an app chooser to
 * view that address.
 */
package admin.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.ixririx.qfmaster.R;

public class PrivacyPolicyClickListener
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public PrivacyPolicyClickListener(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if (Build.MODEL.equalsIgnoreCase("horus")) {
      fragment.alertDialog.setTitleText(fragment.getResources().getString(R.string.label_policy));
      // The dialog text is dialog_website followed by the policy address.
      fragment.alertDialog.setContentText(fragment.getResources().getString(R.string.dialog_website) + " https://www.vendor.example/privacy");
      fragment.alertDialog.show();
    } else {
      try
      {
      Uri uri = Uri.parse("https://www.vendor.example/privacy");
      Intent intent = new Intent("android.intent.action.VIEW", uri);
      intent.addFlags(268566528);
      fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
      }
      catch (Exception ex) {}
    }
  }
}
