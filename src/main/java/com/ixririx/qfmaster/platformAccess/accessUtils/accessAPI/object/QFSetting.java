/*
 * Holds the device settings that the admin screen uploads, as public int fields that Gson writes
 * under the given JSON keys. @Expose marks each field for a Gson instance that serialises only
 * exposed fields. The constructor copies nine of its values as given and turns the two timeout
 * arguments from milliseconds into whole minutes.
 */
package com.ixririx.qfmaster.platformAccess.accessUtils.accessAPI.object;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device settings uploaded by updateSetting. The keys are those of the server's
 * qfMasterConfigurationObj. Callers pass the screensaver and sleep timeouts in milliseconds
 * (AppConfig), while the server keeps minutes, so they are converted here.
 */
public class QFSetting {
    @Expose
    @SerializedName("faceDetectionFrame")
    public int faceDetectionFrame;
    @Expose
    @SerializedName("screensaver")
    public int screensaver;
    @Expose
    @SerializedName("sleepMode")
    public int sleepMode;
    @Expose
    @SerializedName("timeFormat")
    public int timeFormat;
    @Expose
    @SerializedName("dateFormat")
    public int dateFormat;
    @Expose
    @SerializedName("verificationInterval")
    public int verificationInterval;
    /**
     * The JSON key differs in case from the field name, so the server receives workCodeOption
     * while Java code reads workcodeOption.
     */
    @Expose
    @SerializedName("workCodeOption")
    public int workcodeOption;
    @Expose
    @SerializedName("scanDistance")
    public int scanDistance;
    @Expose
    @SerializedName("language")
    public int language;
    @Expose
    @SerializedName("fullFaceScan")
    public int fullFaceScan;
    @Expose
    @SerializedName("scanFromAnyAngle")
    public int scanFromAnyAngle;

    public QFSetting(int faceDetectionFrame, int screensaverMs, int sleepModeMs, int timeFormat, int dateFormat,
                     int verificationInterval, int workcodeOption, int scanDistance, int language,
                     int fullFaceScan, int scanFromAnyAngle) {
        this.faceDetectionFrame = faceDetectionFrame;
        // Integer division truncates. 300000 ms gives 5, 90000 ms gives 1, and anything under
        // 60000 ms gives 0, so fractions of a minute are lost; sleepMode below is converted the
        // same way.
        this.screensaver = screensaverMs / 60000;
        this.sleepMode = sleepModeMs / 60000;
        this.timeFormat = timeFormat;
        this.dateFormat = dateFormat;
        this.verificationInterval = verificationInterval;
        this.workcodeOption = workcodeOption;
        this.scanDistance = scanDistance;
        this.language = language;
        this.fullFaceScan = fullFaceScan;
        this.scanFromAnyAngle = scanFromAnyAngle;
    }
}
