/*
 * Mutable record of one access window: an access group id, a day of week, and start and end times
 * kept as strings.
 */
package com.ixririx.qfmaster.utils.object;

public class AccessTime {
    public int accessGroupID;
    public int dayOfWeek;
    /**
     * Times are stored as given; nothing here parses or checks their format.
     */
    public String startTime;
    public String endTime;


    public AccessTime(int accessGroupID, int dayOfWeek, String startTime, String endTime) {
        this.accessGroupID = accessGroupID;
        this.dayOfWeek = dayOfWeek;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getAccessGroupID() {
        return accessGroupID;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Despite its name, this setter writes accessGroupID; it is the only setter for that field.
     */
    public void setGroup(int group) {
        this.accessGroupID = group;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
