/*
 * Serializable per-door record: identifiers and names, a BLE status, range and unlock flags, a
 * list of access time windows, and a nested Settings block. All fields are public, so callers may
 * set them directly as well as through the accessors.
 */
package com.ixririx.qfmaster.utils.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class DoorObject  implements Serializable {

    public int parentid, temporaryPassID, temporaryPass;
    public String doorID, doorMacAddress, doorName, doorPath, serialNo, passCode, groupName;
    /**
     * Holds TimeSettings, not TimeSetting. It has no setter, so it is null until a caller assigns
     * the field.
     */
    public ArrayList<TimeSettings> accessTimeSettings;
    public int doorType;
    /**
     * Only widgetUnlocked is given an explicit false, but Java already starts the other two flags
     * as false.
     */
    public boolean timezoneValid, doorInRange, widgetUnlocked =false;
    public Date closeTime;
    /**
     * Starts at 0; this class gives the values no meaning and only stores them.
     */
    public int bleStatus = 0;
    /**
     * Has no getter or setter and is reached only through the public field.
     */
    public int deviceType;
    /**
     * Null until assigned, since no constructor or setter here creates it.
     */
    public Settings settings;

    /**
     * A non-static inner class: each Settings holds a reference to its enclosing DoorObject. It
     * must be created through an existing door, and serializing it also serializes that door.
     */
    public class Settings implements Serializable{
        /**
         * The int settings have getters only; they are set through the public fields.
         */
        public int inOutMode, doorOfflineAccess, lockOpenDuraton, doorSensor, doorSensorDelay, doorAlarmDelay;
        public String pairingCode, superAdminPassword;

        public int getDoorAlarmDelay() {
            return doorAlarmDelay;
        }

        public int getDoorOfflineAccess() {
            return doorOfflineAccess;
        }

        public int getDoorSensor() {
            return doorSensor;
        }

        public int getDoorSensorDelay() {
            return doorSensorDelay;
        }

        public int getInOutMode() {
            return inOutMode;
        }

        public int getLockOpenDuraton() {
            return lockOpenDuraton;
        }

        public String getPairingCode() {
            return pairingCode;
        }

        public String getSuperAdminPassword() {
            return superAdminPassword;
        }

        public void setPairingCode(String pairingCode) {
            this.pairingCode = pairingCode;
        }

        public void setSuperAdminPassword(String superAdminPassword) {
            this.superAdminPassword = superAdminPassword;
        }
    }

    public ArrayList<TimeSettings> getAccessTimeSettings() {
        return accessTimeSettings;
    }

    public int getBleStatus() {
        return bleStatus;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    /**
     * doorID and groupName have no setters, so they change only through the public fields.
     */
    public String getDoorID() {
        return doorID;
    }

    public String getDoorMacAddress() {
        return doorMacAddress;
    }

    public String getDoorName() {
        return doorName;
    }

    public String getDoorPath() {
        return doorPath;
    }

    public int getDoorType() {
        return doorType;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getParentid() {
        return parentid;
    }

    public String getPassCode() {
        return passCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public Settings getSettings() {
        return settings;
    }

    public int getTemporaryPass() {
        return temporaryPass;
    }

    public int getTemporaryPassID() {
        return temporaryPassID;
    }

    public boolean isDoorInRange() {
        return doorInRange;
    }

    public boolean isTimezoneValid() {
        return timezoneValid;
    }

    public boolean isWidgetUnlocked() {
        return widgetUnlocked;
    }

    public void setBleStatus(int bleStatus) {
        this.bleStatus = bleStatus;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }

    public void setDoorInRange(boolean doorInRange) {
        this.doorInRange = doorInRange;
    }

    public void setDoorMacAddress(String doorMacAddress) {
        this.doorMacAddress = doorMacAddress;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public void setDoorPath(String doorPath) {
        this.doorPath = doorPath;
    }

    public void setDoorType(int doorType) {
        this.doorType = doorType;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setTemporaryPass(int temporaryPass) {
        this.temporaryPass = temporaryPass;
    }

    public void setTemporaryPassID(int temporaryPassID) {
        this.temporaryPassID = temporaryPassID;
    }

    public void setTimezoneValid(boolean timezoneValid) {
        this.timezoneValid = timezoneValid;
    }

    public void setWidgetUnlocked(boolean widgetUnlocked) {
        this.widgetUnlocked = widgetUnlocked;
    }
}
