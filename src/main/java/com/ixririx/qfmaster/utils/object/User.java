/*
 * Holds one user's record as plain mutable data: identifiers, name, gender, template and QR
 * counts, company, access group, division and employee fields. Every field is public, so callers
 * can read or write it directly or through the accessors, and no method checks its value. The
 * constructors fill only the core fields. The access group name, division ID, hierarchy string and
 * employee ID stay null or zero until their setters run.
 */
package com.ixririx.qfmaster.utils.object;

public class User {

    public int user_ID;
    public String name;
    public String gender;
    public int templateCount;
    public int company_ID;
    public int accessGroupID;
    public String accessGroupName;
    public int divisionID;
    public String hierarchyDivisionIDs;
    public String employee_ID;
    /**
     * A second integer identifier kept apart from user_ID; getUID and getUserID return different
     * fields.
     */
    public int uid;
    public int qrCount;

    /**
     * The argument order differs from the field order: qrCount comes fifth, before company_ID, so
     * swapping those two int arguments compiles but stores the wrong values.
     */
    public User(int user_ID, String name, String gender, int templateCount, int qrCount, int company_ID, int accessGroupID, int uid) {
        this.user_ID = user_ID;
        this.name = name;
        this.gender = gender;
        this.templateCount = templateCount;
        this.company_ID = company_ID;
        this.accessGroupID = accessGroupID;
        this.uid = uid;
        this.qrCount = qrCount;
    }

    public User(int user_ID, String name, String gender, int company_ID, int accessGroupID, int uid) {
        this.user_ID = user_ID;
        this.name = name;
        this.gender = gender;
        this.templateCount = templateCount;
        this.company_ID = company_ID;
        this.accessGroupID = accessGroupID;
        this.uid = uid;
        this.qrCount = qrCount;
    }
    public void setUserID(int user_ID) {
        this.user_ID = user_ID;
    }

    public void setName(String name){this.name = name;}

    public void setTemplateCount(int templateCount) {
        this.templateCount = templateCount;
    }

    public void setCompany_ID(int company_ID) { this.company_ID = company_ID; }

    public void setAccessGroupID(int accessGroupID) { this.accessGroupID = accessGroupID; }

    /**
     * Returns uid, not user_ID; use getUserID for that one.
     */
    public int getUID(){return uid;}

    public void setUID(int uid) {
        this.uid = uid;
    }

    public void setAccessGroupName(String accessGroupName) { this.accessGroupName = accessGroupName; }

    public void setDivisionID(int divisionID) { this.divisionID = divisionID; }

    public void setHierarchyDivisionIDs(String hierarchyDivisionIDs) { this.hierarchyDivisionIDs = hierarchyDivisionIDs; }

    public void setEmployee_ID(String employee_ID) { this.employee_ID = employee_ID; }

    public int getUserID() {
        return user_ID;
    }

    public String getName() { return name; }

    public int getTemplateCount() { return templateCount; }

    /**
     * Gender has no setter, so after construction it changes only by writing the public field.
     */
    public String getGender() {
        return gender;
    }

    public int getCompany_ID() { return company_ID; }

    public int getAccessGroupID() { return accessGroupID; }

    public String getAccessGroupName() { return accessGroupName; }

    /**
     * qrCount also has no setter and is set only by the first constructor or by direct field
     * access.
     */
    public int getQrCount() {
        return qrCount;
    }

    public int getDivisionID() { return divisionID; }

    public String getHierarchyDivisionIDs() { return hierarchyDivisionIDs; }

    public String getEmployee_ID() { return employee_ID; }
}
