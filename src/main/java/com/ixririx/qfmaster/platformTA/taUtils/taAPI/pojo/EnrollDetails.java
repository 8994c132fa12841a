/*
 * Carries one enrollment entry for a device: the user uid, template string, mask status and photo
 * file name, each sent under its own JSON key, plus a channel number.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnrollDetails {
    @Expose
    @SerializedName("mobileID")
    public String mobileID;
    @Expose
    @SerializedName("uid")
    public int uid;
    @Expose
    @SerializedName("template")
    public String template;
    @Expose
    @SerializedName("maskStatus")
    public int maskStatus = 0;
    @Expose
    @SerializedName("photoFileName")
    public String photoFileName;
    @Expose
    @SerializedName("channel")
    public int channel = 0;

    public EnrollDetails (String mobileID, int uid, String template, int maskStatus, String photoFileName){
        this.mobileID = mobileID;
        this.uid = uid;
        this.template = template;
        this.maskStatus = maskStatus;
        this.photoFileName = photoFileName;
        // channel is always 0 for objects built here because no parameter sets it, while the
        // argument overwrites maskStatus's initial 0.
        this.channel = 0;
    }
}
