/*
 * Serializable weekly time window, the element type of DoorObject.accessTimeSettings. It holds a
 * day of week, start and end time strings as given, a timezone id, and a record id.
 */
package com.ixririx.qfmaster.utils.object;

import java.io.Serializable;

public class TimeSettings implements Serializable {
    public int dayOfWeek, timezoneID, id;
    public String startTime, endTime;

    /**
     * Leaves the ints at 0 and the strings null until a caller sets them.
     */
    public TimeSettings() {
    }

    /**
     * id is not set here and stays 0 until setId is called.
     */
    public TimeSettings(int dayOfWeek, String startTime, String endTime, int timezoneID) {
        this.dayOfWeek = dayOfWeek;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timezoneID = timezoneID;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getTimezoneID() {
        return timezoneID;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTimezoneID(int timezoneID) {
        this.timezoneID = timezoneID;
    }

}
