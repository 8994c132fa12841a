/*
 * Holds the fields of a login response: user identity, session token and expiry, time zone and
 * date values, privilege and role numbers, and nested objects for notification counts, app access
 * flags, company settings and personal preferences. The nested types are inner classes that expose
 * public fields plus read-only getters. The outer class has getters only for the token and the
 * notification list, so every other value is read from its public field.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.object;

import java.util.ArrayList;

public class LoginApiCallResult {
    public ArrayList<Notification> notification;
    public AppAccess appAccess;
    public int uid;
    public String username;
    public String userid;
    public String userphotourlpath;
    public String token;
    public String dst;
    public String timezone;
    public String datetime_utc;
    public String datetime_user;
    public long expires_in;
    public int privilege;
    public String companyid;
    public String access_group;
    public CompanySettings companysettings;
    public String gender;
    public int roleid;
    public String language;
    public Personalized personalized;
    public int rightAccessCode;

    /**
     * A non-static inner class, like the other three here, so building one directly needs an
     * enclosing instance, as in result.new Notification(); the same rule applies to Personalized,
     * CompanySettings and AppAccess.
     */
    public class Notification {

        public int accessgroup_count;
        public int temporarypass_count;

        public int getAccessgroup_count() {
            return accessgroup_count;
        }

        public int getTemporarypass_count() {
            return temporarypass_count;
        }


    }
    public class Personalized {

        public String dateformat;
        public int firstsync;
        public String language;
        public int notification;
        public String timeformat;

        public String getDateformat() {
            return dateformat;
        }

        public int getFirstsync() {
            return firstsync;
        }

        public String getLanguage() {
            return language;
        }
        public int getNotification() { return notification; }
        public String getTimeformat() {
            return timeformat;
        }

    }
    public class CompanySettings {

        public int firstDayOfWeek;

        public int getFirstDayOfWeek() {
            return firstDayOfWeek;
        }
    }
    public class AppAccess {

        public int userLeaveApp;
        public int userTAApp;

        public int getUserTAApp() { return  userTAApp; }
        public int getUserLeaveApp() {
            return userLeaveApp;
        }
    }
    public String getToken(){
        return token;
    }
    public ArrayList<Notification> getNotification() {
        return notification;
    }
}
