/*
 * Loads a user's photo into the dialog's photo view with Glide, choosing a remote file or a
 * gender-based default drawable. A null photo name skips loading. An empty name loads the default
 * drawable. Any other name is fetched from the live or static host with the gender default as
 * placeholder.
 */
package app.dialog;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;

import app.alerts.CommonUtils;

public class UserPhotoLoader implements Runnable {

    public final ResultDialog dialog;
    public final String photoName, gender;
    public final Context context;

    public UserPhotoLoader(ResultDialog dialog, String photoName, String gender, Context context) {
        this.dialog = dialog;
        this.photoName = photoName;
        this.gender = gender;
        this.context = context;
    }

    @Override
    public void run() {
        //Loading image to Imageview
        if (photoName != null){
            RequestBuilder request;
            if(!photoName.equalsIgnoreCase("")){
                if (CommonUtils.isLiveServerEnabled()){
                    // Gender "male" in any case, or empty, picks the male default; any other
                    // value, such as "Female", picks the female one.
                    if (gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("")){
                        request = Glide.with(context)
                                .load(CommonUtils.fileUrl("https://files.example/userphoto/" + photoName))
                                .placeholder(R.drawable.default_photo_male_user);
                    } else {
                        request = Glide.with(context)
                                .load(CommonUtils.fileUrl("https://files.example/userphoto/" + photoName))
                                .placeholder(R.drawable.default_photo_female_user);
                    }
                } else {
                    if(gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("")) {
                        request = Glide.with(context)
                                .load(CommonUtils.fileUrl("https://static.example/userphoto/" + photoName))
                                .placeholder(R.drawable.default_photo_male_user);
                    } else {
                        request = Glide.with(context)
                                .load(CommonUtils.fileUrl("https://static.example/userphoto/" + photoName))
                                .placeholder(R.drawable.default_photo_female_user);
                    }
                }
            }
            else{

                // With no photo name, the default image itself is loaded, using the same drawable
                // as placeholder.
                if(gender.equalsIgnoreCase("male") || gender.equalsIgnoreCase("")) {
                    request = Glide.with(context)
                            .load(R.drawable.default_photo_male_user).placeholder(R.drawable.default_photo_male_user);
                }
                else{
                    request = Glide.with(context)
                            .load(R.drawable.default_photo_female_user).placeholder(R.drawable.default_photo_female_user);
                }
            }
            // Glide's into must be called on the main thread, so this task has to run there.
            request.into(dialog.userPhotoView);

        }
    }
}
