/*
 * Carries one photo upload for a user on a device: the uid, mobileID, photo file name and photo
 * template string, each set once by the constructor and serialized by Gson under the key given in
 * @SerializedName.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PhotoUpload {
    @Expose
    @SerializedName("uid")
    public int uid;
    @Expose
    @SerializedName("mobileID")
    public String mobileID;
    @Expose
    @SerializedName("photoFileName")
    public String photoFileName;
    @Expose
    @SerializedName("photoTemplate")
    public String photoTemplate;

    public PhotoUpload (int uid, String mobileID, String photoFileName,  String photoTemplate){
        this.uid = uid;
        this.mobileID = mobileID;
        this.photoFileName = photoFileName;
        this.photoTemplate = photoTemplate;
    }
}
