/*
 * Holds the filters of an access record query: a start and end date, a view limit offset, and
 * lists of event type, door, user UID and in/out mode IDs. Every field has @Expose and an explicit
 * @SerializedName, so Gson writes all seven under the keys shown even if a Java field is renamed.
 * The getters and setters only read and replace fields.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessRecord {

        @Expose
        @SerializedName("startDate")
        public String startDate;
        @Expose
        @SerializedName("endDate")
        public String endDate;
        /**
         * viewLimitOffset is a boxed Integer, so it can be null; Gson leaves null fields out of
         * its output by default, and the same goes for any array passed as null.
         */
        @Expose
        @SerializedName("viewLimitOffset")
        public Integer viewLimitOffset;
        @Expose
        @SerializedName("listEventTypeID")
        public int[] listEventTypeID;
        @Expose
        @SerializedName("listDoorID")
        public int[] listDoorID;
        @Expose
        @SerializedName("listUserUID")
        public int[] listUserUID;
        @Expose
        @SerializedName("listInOutMode")
        public int[] listInOutMode;


        /**
         * Stores the array references as given rather than copies, so later changes a caller makes
         * to those arrays show up here and in any JSON produced afterwards.
         */
        public AccessRecord(String startDate, String endDate, Integer viewLimitOffset, int[] listEventTypeID, int[] listDoorID, int[] listUserUID, int[] listInOutMode) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.viewLimitOffset = viewLimitOffset;
            this.listEventTypeID = listEventTypeID;
            this.listDoorID = listDoorID;
            this.listUserUID = listUserUID;
            this.listInOutMode = listInOutMode;
           }

        public String getEndDate() {
        return endDate;
        }

        public int[] getListDoorID() {
        return listDoorID;
        }

        public int[] getListEventTypeID() {
        return listEventTypeID;
        }

        public int[] getListInOutMode() {
        return listInOutMode;
        }

        public int[] getListUserUID() {
        return listUserUID;
        }

        public String getStartDate() {
        return startDate;
        }

        public Integer getViewLimitOffset() {
        return viewLimitOffset;
        }

        public void setEndDate(String endDate) {
        this.endDate = endDate;
        }

        public void setListDoorID(int[] listDoorID) {
            this.listDoorID = listDoorID;
         }

        public void setListEventTypeID(int[] listEventTypeID) {
            this.listEventTypeID = listEventTypeID;
        }

        public void setListInOutMode(int[] listInOutMode) {
            this.listInOutMode = listInOutMode;
        }

        public void setListUserUID(int[] listUserUID) {
            this.listUserUID = listUserUID;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public void setViewLimitOffset(Integer viewLimitOffset) {
            this.viewLimitOffset = viewLimitOffset;
        }


    }
