/*
 * Carries one status report for a device: its status code, upload total, device date and who
 * updated it, all set once through the constructor. Each field carries @Expose, so Gson writes it
 * even when the builder excludes unexposed fields, and @SerializedName fixes its JSON key whatever
 * the Java field is called.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StatusLog {
    @Expose
    @SerializedName("mobileID")
    public String mobileID;
    @Expose
    @SerializedName("status")
    public int status;
    @Expose
    @SerializedName("totalUpload")
    public int totalUpload;
    @Expose
    @SerializedName("deviceDate")
    public String deviceDate;
    @Expose
    @SerializedName("updatedBy")
    public String updatedBy;

    public StatusLog (String mobileID, int status, int totalUpload, String deviceDate, String updatedBy) {
        this.mobileID = mobileID;
        this.status = status;
        this.totalUpload = totalUpload;
        this.deviceDate = deviceDate;
        this.updatedBy = updatedBy;
    }
}
