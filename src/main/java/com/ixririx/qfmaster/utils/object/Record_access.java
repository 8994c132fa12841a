/*
 * One access log entry: a user, a door and a check time string. The date, day and time getters
 * each build a new DateTimeHelper from checkTime, so checkTime must use the "yyyy-MM-dd HH:mm:ss"
 * layout for them to produce output.
 */
package com.ixririx.qfmaster.utils.object;

import android.content.Context;

public class Record_access{
    public String  userID, userFullName, checkTime, doorID;
    public DateTimeHelper dateTimeHelper;


    public Record_access(String userID, String userFullName, String checkTime, String doorID) {
        this.userID = userID;
        this.userFullName = userFullName;
        this.checkTime = checkTime;
        this.doorID = doorID;

    }

    public String getCheckTime() {
        return checkTime;
    }

    /**
     * Each call replaces the dateTimeHelper field with a new helper parsed from the current
     * checkTime. The result is always in day/month/year order.
     */
    public String getDateString(Context context){
        dateTimeHelper = new DateTimeHelper(context, checkTime);
        return dateTimeHelper.getDateString();
    }

    /**
     * Returns the localized short day name, or "Unknown" when the default-locale abbreviation is
     * not one of the English ones.
     */
    public String getDayString(Context context){
        dateTimeHelper = new DateTimeHelper(context, checkTime);
        return dateTimeHelper.getDayString();
    }

    public String getDoorID() {
        return doorID;
    }

    /**
     * The format follows the "timeFormat" and "languagecode" values in the "system_preference"
     * file.
     */
    public String getTimeString(Context context){
        dateTimeHelper = new DateTimeHelper(context, checkTime);
        return dateTimeHelper.getTimeString(context);
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUserID() {
        return userID;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public void setDoorID(String doorID) {
        this.doorID = doorID;
    }

    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
