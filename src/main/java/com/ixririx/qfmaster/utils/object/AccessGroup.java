/*
 * Mutable record that ties a group number to an access group id and an access time id.
 */
package com.ixririx.qfmaster.utils.object;

public class AccessGroup {
    public int group;
    public int accessGroupID;
    public int accessTimeID;


    /**
     * The fields are public, so callers can change them without the setters.
     */
    public AccessGroup(int group, int accessGroupID, int accessTimeID) {
        this.group = group;
        this.accessGroupID = accessGroupID;
        this.accessTimeID = accessTimeID;
    }

    public int getAccessGroupID() {
        return accessGroupID;
    }

    public int getAccessTimeID() {
        return accessTimeID;
    }

    public int getGroup() {
        return group;
    }

    public void setAccessGroupID(int accessGroupID) {
        this.accessGroupID = accessGroupID;
    }

    public void setAccessTimeID(int accessTimeID) {
        this.accessTimeID = accessTimeID;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
