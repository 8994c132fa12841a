/*
 * Handles the contact-support click on the admin settings screen. On devices whose model name
 * matches a fixed value, it puts the support address into the fragment's shared alert dialog. On
 * other devices it opens an app chooser for a prefilled email. The email body pulls user and
 * company details from the fragment's database, and device, app and permission details from the
 * system and the fragment.
 */
package admin.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

public class ContactUsClickListener
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public ContactUsClickListener(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    // On this device model the contact address is shown in a dialog instead
    if (Build.MODEL.equalsIgnoreCase("horus")) {
      // The fragment's single alertDialog is reused, so each click overwrites its title and text
      // before showing it.
      fragment.alertDialog.setTitleText(fragment.getResources().getString(R.string.label_contact));
      fragment.alertDialog.setContentText(fragment.getResources().getString(R.string.dialog_contactus) + " helpdesk@vendor.example");
      fragment.alertDialog.show();
    } else {
      try
      {
        String[] TO = {"helpdesk@vendor.example"};
        Intent emailIntent = new Intent("android.intent.action.SEND");
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra("android.intent.extra.EMAIL", TO);
        emailIntent.addFlags(536936448);
        emailIntent.addFlags(131072);
        emailIntent.putExtra("android.intent.extra.SUBJECT", "Contact Us: QF Master");
        // The address saved under updateBy keys all three database lookups below; if it is unset,
        // the lookups run with an empty string.
        String adminEmail = fragment.sp.getString("updateBy", "");
        // Example: a stored name N and user ID 7 give the line "Name/ID: N (7)".
        String name = fragment.databaseHelper.getNameByEmail(fragment.db, adminEmail) + " (" + fragment.databaseHelper.getUserIDbyEmail(fragment.db, adminEmail) + ")";
        // The body begins with four blank lines, leaving space above the support block. That block
        // lists the admin, the company, the phone model, the OS release, the app version as shown
        // on screen, the status of five permissions from getPermissionStatus, and the device's
        // mobile id.
        emailIntent.putExtra("android.intent.extra.TEXT", "\n\n\n\n-- Support Info --\nName/ID: " + name + "\nEmail: " + adminEmail + "\nCompany Name/ID: " + fragment.companyName + " (" + fragment.databaseHelper.getCompanyIDByEmail(fragment.db, adminEmail) + ")\nPhone Model: " + Build.MODEL + "\nPhone OS: " + Build.VERSION.RELEASE + "\nApp Version: " + fragment.tvAppVersion.getText().toString() + "\n\nPermissions \nBluetooth: " + AdminConfigFragment.getPermissionStatus(fragment, "android.permission.BLUETOOTH") + "\nCamera: " + AdminConfigFragment.getPermissionStatus(fragment, "android.permission.CAMERA") + "\nLocation: " + AdminConfigFragment.getPermissionStatus(fragment, "android.permission.ACCESS_FINE_LOCATION") + "\nStorage (Read): " + AdminConfigFragment.getPermissionStatus(fragment, "android.permission.READ_EXTERNAL_STORAGE") + "\nStorage (Write): " + AdminConfigFragment.getPermissionStatus(fragment, "android.permission.WRITE_EXTERNAL_STORAGE") + "\n\nActivated in Attendance Portal (" + CommonUtils.getMobileId(fragment.requireContext())+ ")");
        // The chooser is titled with desc_chooseapp, and the user picks which email app sends the
        // message.
        fragment.startActivity(Intent.createChooser(emailIntent, fragment.getString(R.string.desc_chooseapp)));
        Log.i("Finish send email...", "");
      }
      catch (ActivityNotFoundException ex) {}
    }
  }
}
