/*
 * Sets the user's picture in the dialog's userImage with Glide. A named photo is loaded from the
 * photo host, with the gender default shown while it loads; without a name, the default itself is
 * loaded.
 */
package app.ui.dialog;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;

import app.alerts.CommonUtils;

/**
 * Loads the user's photo into the TA result dialog (TA twin of app.dialog.UserPhotoLoader): the
 * stored photo file from the photo host, else the default picture for the gender.
 */
public class LoadUserPhoto implements Runnable {

    public final ResultDialog dialog;
    public final String photoName, gender;
    public final Context context;

    public LoadUserPhoto(ResultDialog dialog, String photoName, String gender, Context context) {
        this.dialog = dialog;
        this.photoName = photoName;
        this.gender = gender;
        this.context = context;
    }

    @Override
    public void run() {
        // There is nothing to fill when the dialog has no image view.
        if (dialog.userImage == null) {
            return;
        }
        // Null, empty or "male" in any case gives the male picture; any other value, such as
        // "Female", gives the female one.
        int placeholder = (gender == null || gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase(""))
                ? R.drawable.default_photo_male_user : R.drawable.default_photo_female_user;
        if (photoName != null && !photoName.equalsIgnoreCase("")) {
            // The host depends on whether the live server is enabled.
            String host = CommonUtils.isLiveServerEnabled() ? "https://files.example/userphoto/" : "https://static.example/userphoto/";
            Glide.with(context).load(CommonUtils.fileUrl(host + photoName)).placeholder(placeholder).into(dialog.userImage);
        } else {
            Glide.with(context).load(placeholder).placeholder(placeholder).into(dialog.userImage);
        }
    }
}
