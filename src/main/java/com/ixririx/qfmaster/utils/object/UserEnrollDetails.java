/*
 * Carries the data gathered to enrol one user: ID, name, a raw feature byte array, two template
 * strings, an Android Bitmap and an integer status. The constructor sets everything except the
 * status. The status starts at zero and changes only through setMastStatus or the public field.
 * The accessors read and write fields with no checks.
 */
package com.ixririx.qfmaster.utils.object;

import android.graphics.Bitmap;

public class UserEnrollDetails {

    public int userID;
    public String username;
    public byte[] feature;
    public String encodedLiveTemplate;
    public String encodedPhotoTemplate;
    public Bitmap rotatedBitmap;
    /**
     * Not a constructor argument, so every new instance starts with 0 here.
     */
    public int mastStatus = 0;

    public UserEnrollDetails(int userID, String username, byte[] feature, String encodedLiveTemplate, String encodedPhotoTemplate, Bitmap rotatedBitmap) {
        this.userID = userID;
        this.username = username;
        this.feature = feature;
        this.encodedLiveTemplate = encodedLiveTemplate;
        this.encodedPhotoTemplate = encodedPhotoTemplate;
        this.rotatedBitmap = rotatedBitmap;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Stores the caller's array reference as-is, so later changes to that array show through
     * getFeature.
     */
    public void setFeature(byte[] feature) {
        this.feature = feature;
    }

    public void setEncodedLiveTemplate(String encodedLiveTemplate) {
        this.encodedLiveTemplate = encodedLiveTemplate;
    }

    public void setEncodedPhotoTemplate(String encodedPhotoTemplate) {
        this.encodedPhotoTemplate = encodedPhotoTemplate;
    }

    public void setRotatedBitmap(Bitmap rotatedBitmap) {
        this.rotatedBitmap = rotatedBitmap;
    }

    public void setMastStatus(int mastStatus) {
        this.mastStatus = mastStatus;
    }

    public int getUserID() {
        return userID;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Returns the stored array itself, so a caller that edits it changes this object's feature
     * too.
     */
    public byte[] getFeature() {
        return feature;
    }

    public String getEncodedLiveTemplate() {
        return encodedLiveTemplate;
    }

    public String getEncodedPhotoTemplate() {
        return encodedPhotoTemplate;
    }

    public Bitmap getRotatedBitmap() {
        return rotatedBitmap;
    }

    public int getMastStatus() {
        return mastStatus;
    }
}
