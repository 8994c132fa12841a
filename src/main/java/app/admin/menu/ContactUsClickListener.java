/*
 * Handles the contact button of SettingsFragment2. On one device model it only fills and shows the
 * fragment's confirm dialog with the support contact text. On other models it opens a chooser for
 * an email app with a prefilled support message. The message body pulls the admin's name, user ID
 * and company ID from the fragment's database helper, keyed by the stored adminEmail preference,
 * and adds device, app version, permission and mobile-ID details.
 */
package app.admin.menu;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.ixririx.qfmaster.R;

import app.alerts.CommonUtils;

public class ContactUsClickListener implements View.OnClickListener{

    public final SettingsFragment2 fragment;

    public ContactUsClickListener(SettingsFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // The model check ignores case. On the matching model no intent is started; the address
        // appears only as dialog text.
        if (Build.MODEL.equalsIgnoreCase("horus")) {
            fragment.confirmDialog.setTitleText(fragment.getResources().getString(R.string.label_contact));
            fragment.confirmDialog.setContentText(fragment.getResources().getString(R.string.dialog_contactus) + " support@company.example");
            fragment.confirmDialog.show();
        } else {
            try {
                String[] email = {"support@company.example"};

                Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type asks for apps that handle email messages rather than any
                // share target.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, email);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Us: QF Master");

                // This one stored value keys every database lookup below, so the name, user ID and
                // company ID all refer to the same admin.
                String adminEmail = fragment.preferences.getString("adminEmail", "");

                // The leading blank lines leave room above the support block for the user's own
                // text. Each permission state is rendered by the fragment's describePermission.
                String contactDetails = "\n\n\n\n-- Support Info --" +
                        "\nName/ID: " + fragment.databaseHelper.getNameByEmail(fragment.database, adminEmail) + " (" + fragment.databaseHelper.getUserIDbyEmail(fragment.database, adminEmail) + ")" +
                        "\nEmail: " + adminEmail +
                        "\nCompany Name/ID: " + fragment.companyName + " (" + fragment.databaseHelper.getCompanyIDByEmail(fragment.database, adminEmail) + ") " +
                        "\nPhone Model: " + Build.MODEL +
                        "\nPhone OS: " + Build.VERSION.RELEASE +
                        "\nApp Version: " + fragment.appVersionText.getText().toString() + "\n" +
                        "\nPermissions " + "\n" +
                        "Bluetooth: " + fragment.describePermission(Manifest.permission.BLUETOOTH) + "\n" +
                        "Camera: " + fragment.describePermission(Manifest.permission.CAMERA) + "\n" +
                        "Location: " + fragment.describePermission(Manifest.permission.ACCESS_FINE_LOCATION) + "\n" +
                        "Storage (Read): " + fragment.describePermission(Manifest.permission.READ_EXTERNAL_STORAGE) + "\n" +
                        "Storage (Write): " + fragment.describePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) +
                        "\n\nActivated in Sample Gate (" + CommonUtils.getMobileId(fragment.getContext()) + ")";

                intent.putExtra(Intent.EXTRA_TEXT, contactDetails);
                // A chooser is shown even when only one email app exists. If no activity can
                // handle the intent, ActivityNotFoundException is swallowed and nothing visible
                // happens.
                fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.desc_chooseapp)));
                Log.i("Finish send email...", "");
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
