/*
 * Keeps local copies of users, access groups, per-day access times and holidays in one SQLite
 * database, and provides the lookups, inserts, updates and deletes built on them. SQLiteOpenHelper
 * calls onCreate and onUpgrade to build the schema, and reset and clearAllTable rebuild it on
 * demand. Each data method takes the SQLiteDatabase from its caller instead of opening one. Rows
 * link by value only: user.accessGroupID matches accessgroup.accessGroupID and accesstime.groupID,
 * and the comma-separated user.divisionids matches holiday.divisionid. Most writes catch errors
 * and only log them, and lookups with no match return 0, "", "-" or null.
 */
package com.ixririx.qfmaster.utils.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops every table, so all stored rows are lost.
     */
    public static final int DATABASE_VERSION = 11;
    public static final String DATABASE_NAME = "qfmaster";
    public Context context;
    /**
     * Filled on the first getInstance call and then returned on every later call; the public
     * constructor can still build separate instances.
     */
    public static DatabaseHelper mInstance = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The application context is used so the shared instance does not keep a reference to whatever
     * Activity or Service first asked for it.
     */
    public static DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null)
            mInstance = new DatabaseHelper(ctx.getApplicationContext());

        return mInstance;
    }

    // Drop all tables on upgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // After the drops, onCreate rebuilds the four tables empty; it is the same sequence that
        // reset runs.
        Log.d(DatabaseHelper.class.getSimpleName(), "onUpgrade from older version");
        db.execSQL("DROP TABLE IF EXISTS 'user'");
        db.execSQL("DROP TABLE IF EXISTS 'accessgroup'");
        db.execSQL("DROP TABLE IF EXISTS 'accesstime'");
        db.execSQL("DROP TABLE IF EXISTS 'holiday'");
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(DatabaseHelper.class.getSimpleName(), "onCreate");
        // Only accesstime is dropped here, so any existing accesstime table is rebuilt with the
        // current columns while the other three tables survive through CREATE TABLE IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS 'accesstime'");
        try {
            // The isAdmin value is written later by updateIsAdmin as the text 'true' or 'false'.
            // The template column is written as '-' by insertUser until a real template arrives.
            String userTable = "CREATE TABLE IF NOT EXISTS 'user' (" +
                    "'id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'userid' INTEGER, " +
                    "'employeeid' TEXT, " +
                    "'name' TEXT, " +
                    "'company_ID' INTEGER, " +
                    "'accessGroupID' INTEGER, " +
                    "'template' TEXT, " +
                    "'photourl' TEXT, " +
                    "'gender' TEXT," +
                    "'uid' INTEGER, " +
                    "'isSDKAdded' INTEGER, " +
                    "'accessQRCode' TEXT, " +
                    "'email' TEXT, " +
                    "'isAdmin' BOOL, " +
                    "'divisionids' TEXT)";

            String groupTable = "CREATE TABLE IF NOT EXISTS 'accessgroup' (" +
                    "'id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'groupID' INTEGER, " +
                    "'accessGroupID' INTEGER, " +
                    "'accessTimeID' INTEGER)";

            String accessTimeTable = "CREATE TABLE IF NOT EXISTS 'accesstime' (" +
                    "'id' INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "'groupID' INTEGER, " +
                    "'dayOfWeek' INTEGER, " +
                    "'startTime' TEXT, " +
                    "'endTime' TEXT)";

            // Unlike the other tables, id has no AUTOINCREMENT because insertHoliday supplies the
            // id itself; inserting an id that already exists is rejected.
            String holidayTable = "CREATE TABLE IF NOT EXISTS 'holiday' (" +
                    "'id' INTEGER PRIMARY KEY, " +
                    "'name' TEXT, " +
                    "'date' TEXT, " +
                    "'divisionid' INTEGER, " +
                    "'countrycode' TEXT)";

            // The tables are created before the index because the index needs the user table to
            // exist. If one statement throws, the statements after it are skipped and the error is
            // only logged.
            db.execSQL(userTable);
            db.execSQL(groupTable);
            db.execSQL(accessTimeTable);
            db.execSQL(holidayTable);

            // This index has no IF NOT EXISTS, so when onCreate runs against an existing user
            // table this statement throws and lands in the catch. Once the index exists, a second
            // user with the same uid is refused by insertUser.
            db.execSQL("CREATE UNIQUE INDEX idx_user_uid ON user (uid);");
        } catch (Exception e) {
            Log.d("databasehelper_onCreate_exception", e.getMessage());
        }
    }

    /**
     * Deletes every user whose accessGroupID is missing from list, which is normally the result of
     * checkValidAccessGroup. Example: list [2, 5] and a user with group 7 makes count reach 2,
     * equal to the size, so that user is deleted. An empty list makes count 0 equal size 0 for
     * every row, so every user is deleted.
     */
    public void checkAndRemoveUser(SQLiteDatabase db, ArrayList<Integer> list) {
        String query;
        Cursor cursor = db.query("user", null, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int groupID = cursor.getInt(cursor.getColumnIndex("accessGroupID"));
            int uid = cursor.getInt(cursor.getColumnIndex("uid"));
            int count = 0;

            // The loop counts the entries that did not match before the first hit. count equals
            // list.size() only when no entry matched.
            for (int x = 0; x < list.size(); x++) {
                if (groupID == list.get(x)) {
                    break;
                } else {
                    count++;
                }
            }

            // The user's access group is not in the valid list
            if (count == list.size()) {
                // UID matches the uid column because SQLite identifiers are case-insensitive. The
                // quoted number is compared numerically because the column has INTEGER affinity.
                query = "DELETE FROM 'user' WHERE UID = '" + uid + "'";
                try {
                    db.execSQL(query);
                    Log.d("deleteUser", " " + uid);
                } catch (SQLiteException e) {
                    Log.d("deleteUser_exception", e.getMessage());
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Returns one entry per accessgroup row in table order, so an ID stored in several rows
     * appears several times. An empty table gives an empty list.
     */
    public ArrayList<Integer> checkValidAccessGroup(SQLiteDatabase db) {
        ArrayList<Integer> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("Select accessGroupID from accessgroup", null);

        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(cursor.getColumnIndex("accessGroupID")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Deletes every row from the four tables and, only if all four deletes succeed, drops and
     * recreates the tables through reset. Returns false when a delete threw; in that case reset is
     * skipped and some tables may already be empty.
     */
    public boolean clearAllTable(SQLiteDatabase db) {
        String clear_user = "DELETE FROM user";
        String clear_access_group = "DELETE FROM accessgroup";
        String clear_access_time = "DELETE FROM accesstime";
        String clear_holiday = "DELETE FROM holiday";
        boolean status;

        try {
            db.execSQL(clear_user);
            db.execSQL(clear_access_group);
            db.execSQL(clear_access_time);
            db.execSQL(clear_holiday);
            status = true;
        } catch (Exception e) {
            status = false;
            Log.d("databasehelper_onCreate_exception", e.getMessage());
        }

        if (status) {
            reset(db);
        }

        return status;
    }


    /**
     * The count is the number of rows in the user table, fetched by loading every column of every
     * user.
     */
    public int countAccessGroup(SQLiteDatabase db) {
        int count;
        Cursor cursor = db.query("user", null, null, null, null, null, null);

        count = cursor.getCount();

        cursor.close();
        return count;
    }

    /**
     * Empties the accessgroup table but keeps its definition; the same holds for the two methods
     * below for accesstime and holiday.
     */
    public void dropAndCreateTable_accessgroup(SQLiteDatabase db) {
        String clear_access_group = "DELETE FROM accessgroup";
        try {
            db.execSQL(clear_access_group);
        } catch (Exception e) {
            Log.d("databasehelper_onCreate_exception", e.getMessage());
        }
    }

    public void dropAndCreateTable_accesstime(SQLiteDatabase db) {
        String clear_access_time = "DELETE FROM accesstime";
        try {
            db.execSQL(clear_access_time);
        } catch (Exception e) {
            Log.d("databasehelper_onCreate_exception", e.getMessage());
        }
    }

    public void dropAndCreateTable_holiday(SQLiteDatabase db) {
        String clear_holiday = "DELETE FROM holiday";
        try {
            db.execSQL(clear_holiday);
        } catch (Exception e) {
            Log.d("databasehelper_onCreate_exception", e.getMessage());
        }
    }

    /**
     * Returns 0 both when no user has this uid and when the stored group is 0, so callers cannot
     * tell the two apart.
     */
    public int getAccessGroupID(SQLiteDatabase db, int uid) {
        String query = "Select accessGroupID from user where uid = " + uid;
        int id;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            id = cursor.getInt(cursor.getColumnIndex("accessGroupID"));

            cursor.close();
            return id;
        }

        cursor.close();
        return 0;
    }

    /**
     * Reads the whole accesstime table and keeps rows whose groupID equals accessGroup and whose
     * dayOfWeek equals status. Example: accessGroup 4 and status 2 returns one AccessTime per row
     * with groupID 4 and dayOfWeek 2. No match gives an empty list.
     */
    public ArrayList<AccessTime> getAccessTime(SQLiteDatabase db, int accessGroup, int status) {
        ArrayList<AccessTime> list = new ArrayList<>();
        Cursor cursor = db.query("accesstime", null, null, null, null, null, null);
        AccessTime allowAccessTime;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int groupID = cursor.getInt(cursor.getColumnIndex("groupID"));

            if (groupID == accessGroup) {

                int dayWeek = cursor.getInt(cursor.getColumnIndex("dayOfWeek"));
                String startTime;
                String endTime;

                if (status == dayWeek) {

                    startTime = cursor.getString(cursor.getColumnIndex("startTime"));
                    endTime = cursor.getString(cursor.getColumnIndex("endTime"));

                    allowAccessTime = new AccessTime(accessGroup, dayWeek, startTime, endTime);

                    list.add(allowAccessTime);
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the email only when the isAdmin text is 'true' in any letter case, as updateIsAdmin
     * writes it. A non-admin user, a missing user or a NULL isAdmin all give "".
     */
    public String getAdminEmail(SQLiteDatabase db, int uid) {
        String query = "Select email, isAdmin from USER where uid = " + uid;
        String is_admin;
        String admin_email;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            is_admin = cursor.getString(cursor.getColumnIndex("isAdmin"));

            if ("true".equalsIgnoreCase(is_admin)) {
                admin_email = cursor.getString(cursor.getColumnIndex("email"));

                cursor.close();
                return admin_email;
            }
        }

        cursor.close();
        return "";
    }

    public int getCompanyID(SQLiteDatabase db, int uid) {
        int company_id;
        String query;

        query = "Select company_ID from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            company_id = cursor.getInt(cursor.getColumnIndex("company_ID"));

            cursor.close();
            return company_id;
        }

        cursor.close();
        return 0;
    }

    /**
     * The argument is matched against the email column through a bound parameter; no match returns
     * 0.
     */
    public int getCompanyIDByEmail(SQLiteDatabase db, String uid) {
        int company_id;
        String query;

        query = "Select company_ID from USER where email = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid)});

        if (cursor.moveToFirst()) {
            company_id = cursor.getInt(cursor.getColumnIndex("company_ID"));

            cursor.close();
            return company_id;
        }

        cursor.close();
        return 0;
    }

    /**
     * Builds a map from day index 0 to 6 to the name of a holiday on that day that applies to any
     * listed division. Each day runs one query on the date string taken from the first seven
     * entries of DateTimeHelper.getCurrentWeek(). Example: "3,7" and a holiday with divisionid 7
     * on entry 2 puts key 2 with that holiday's name.
     */
    public HashMap<Integer, String> getCurrentWeekHoliday(SQLiteDatabase db, String targetDivisionIDs){
        String query;
        // Every piece is later passed to Integer.parseInt. An empty string splits to one empty
        // piece, and it or any non-numeric or space-padded piece throws NumberFormatException.
        String[] divisionID = targetDivisionIDs.split(",");
        HashMap<Integer, String> result = new HashMap<>();
        ArrayList<String> arrayList = DateTimeHelper.getCurrentWeek();

        for (int x=0; x < 7; x++){
            query = "Select divisionid, name from holiday where date = '" + arrayList.get(x) + "'";
            Cursor cursor = db.rawQuery(query, null);
            // Every holiday row for each date is compared against the divisions.
            cursor.moveToFirst();

            if (cursor.getCount() > 0){
                Log.e("Holiday","has result");
                do {
                for (String s: divisionID) {
                    Log.e("targetdivisionid "+x, "" + Integer.parseInt(s));
                    if (cursor.getInt(cursor.getColumnIndex("divisionid")) == Integer.parseInt(s)){
                        Log.e("Day"+x, arrayList.get(x));

                        // When several matching holidays share a date, the last one read replaces
                        // the earlier name under the same key.
                        result.put(x, cursor.getString(cursor.getColumnIndex("name")));
                    }
                }
                } while (cursor.moveToNext());
            } else {
                Log.e("Holiday", "no result");
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Returns "" when no user has this uid. When the user exists but divisionids was never set,
     * getString gives null for the NULL column, which isHoliday turns back into "".
     */
    public String getDivisionFromUID(SQLiteDatabase db, int uid){
        String query;
        String divisionids;

        query = "Select divisionids from user where uid = '" + uid + "'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0){
            cursor.moveToFirst();
            divisionids = cursor.getString(cursor.getColumnIndex("divisionids"));
            cursor.close();
            return divisionids;
        } else {
            cursor.close();
            return "";
        }
    }

    /**
     * This getter and the ones below each run one single-column query by uid or email and return
     * the first row's value. Their no-match values differ: "" here, null for gender, "" for
     * getPhotoURL and null for getPhotoURLbyUID, although those two run the same query.
     */
    public String getEmployeeIDbyUID(SQLiteDatabase db, int uid) {
        String employeeid;
        String query;

        query = "Select employeeid from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            employeeid = cursor.getString(cursor.getColumnIndex("employeeid"));

            cursor.close();
            return employeeid;
        }

        cursor.close();
        return "";
    }

    public String getGenderbyUserID(SQLiteDatabase db, int uid) {
        String gender;
        String query;

        query = "Select gender from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            gender = cursor.getString(cursor.getColumnIndex("gender"));

            cursor.close();
            return gender;
        }

        cursor.close();
        return null;
    }

    public String getNameByEmail(SQLiteDatabase db, String uid) {
        String name;
        String query;

        query = "Select name from USER where email = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid)});

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));

            cursor.close();
            return name;
        }

        cursor.close();
        return "";
    }

    public String getNameByUID(SQLiteDatabase db, int uid) {
        String query;
        String name;

        query = "Select name from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("name"));

            cursor.close();
            return name;
        }

        cursor.close();
        return "";
    }

    /**
     * Lists the uid of every user still holding the '-' placeholder that insertUser writes, that
     * is, users with no template stored yet.
     */
    public ArrayList<Integer> getNoTemplateUsers(SQLiteDatabase db){
        ArrayList<Integer> uidList = new ArrayList<>();

        String query = "Select uid from USER where template = '-'";
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {
                uidList.add(cursor.getInt(cursor.getColumnIndex("uid")));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return uidList;
    }

    public String getPhotoURL(SQLiteDatabase db, int uid) {
        String query = "Select photourl from USER where uid = " + uid;
        String photoURL;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            photoURL = cursor.getString(cursor.getColumnIndex("photourl"));

            cursor.close();
            return photoURL;
        }

        cursor.close();
        return "";
    }

    public String getPhotoURLbyUID(SQLiteDatabase db, int uid) {
        String photoURL, query;

        query = "Select photourl from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            photoURL = cursor.getString(cursor.getColumnIndex("photourl"));

            cursor.close();
            return photoURL;
        }

        cursor.close();
        return null;
    }

    /**
     * Returns a raw List of Template objects for users whose isSDKAdded equals the argument,
     * skipping rows whose template is still '-'. isSDKAdded starts at 0 in insertUser and is
     * changed by setTemplateAdded.
     */
    public List getTemplate(SQLiteDatabase db, int isSDKAdded) {
        List list = new ArrayList();
        Cursor cursor;
        String query;

        query = "Select uid, name, template from USER where isSDKAdded = " + isSDKAdded;
        cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                if (!cursor.getString(cursor.getColumnIndex("template")).equalsIgnoreCase("-")) {
                    Template template = new Template(cursor.getInt(cursor.getColumnIndex("uid")),
                            cursor.getString(cursor.getColumnIndex("name")),
                            cursor.getString(cursor.getColumnIndex("template")));
                    list.add(template);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * The no-user result "-" is the same as the placeholder of a user without a template, so both
     * cases look alike to the caller.
     */
    public String getTemplateByUID(SQLiteDatabase db, int uid){
        String query;
        String template;

        query = "Select template from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            template = cursor.getString((cursor.getColumnIndex("template")));
            cursor.close();
            return template;
        }

        cursor.close();
        return "-";
    }

    /**
     * The code is bound as a parameter and matched exactly against accessQRCode. The first
     * matching uid is returned, or 0 if none.
     */
    public int getUIDbyQRCode(SQLiteDatabase db, String accessCode) {
        String query;
        int uid;

        query = "Select uid from user where accessQRCode = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(accessCode)});

        if (cursor.moveToFirst()) {
            uid = cursor.getInt(cursor.getColumnIndex("uid"));

            cursor.close();
            return uid;
        }

        cursor.close();
        return 0;
    }

    /**
     * Scans every user row in Java instead of filtering in SQL. It returns the uid of the first
     * row whose userid matches, or 0.
     */
    public int getUIDbyUserID(SQLiteDatabase db, int userid){
        Cursor cursor = db.query("user", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            if (cursor.getInt(cursor.getColumnIndex("userid")) == userid) {
                int uid = cursor.getInt(cursor.getColumnIndex("uid"));
                cursor.close();
                return uid;
            }

            cursor.moveToNext();
        }
        cursor.close();
        return 0;
    }

    public int getUserIDbyEmail(SQLiteDatabase db, String uid) {
        int userid;
        String query;

        query = "Select userid from USER where email = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(uid)});

        if (cursor.moveToFirst()) {
            userid = cursor.getInt(cursor.getColumnIndex("userid"));

            cursor.close();
            return userid;
        }

        cursor.close();
        return 0;
    }

    public int getUserIDbyUID(SQLiteDatabase db, int uid) {
        int userid;
        String query;

        query = "Select userid from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            userid = cursor.getInt(cursor.getColumnIndex("userid"));

            cursor.close();
            return userid;
        }

        cursor.close();
        return 0;
    }

    /**
     * Stores the three values of the AccessGroup as a new row; the table's own id is generated, so
     * repeated calls add duplicate rows rather than replacing one.
     */
    public void insertGroup(SQLiteDatabase db, AccessGroup accessGroup) {

        ContentValues values = new ContentValues();
        int group = accessGroup.getGroup();
        int accessGroupID = accessGroup.getAccessGroupID();
        int accessTimeID = accessGroup.getAccessTimeID();

        values.put("groupID", group);
        values.put("accessGroupID", accessGroupID);
        values.put("accessTimeID", accessTimeID);

        try {
            // SQLiteDatabase.insert reports a failed insert by returning -1 and logging, not by
            // throwing. That return value is ignored here, so a failed insert passes without
            // notice.
            db.insert("accessgroup", null, values);
        } catch (Exception e) {
            Log.d("insertGroup_exception", e.getMessage());
        }

    }

    /**
     * The caller's id becomes the row's primary key. Storing the same id twice makes insert return
     * -1 and keeps the first row.
     */
    public void insertHoliday(SQLiteDatabase db, int id, String name, String date, int divisionID, String countryCode) {
        ContentValues values = new ContentValues();

        values.put("id", id);
        values.put("name", name);
        values.put("date", date);
        values.put("divisionid", divisionID);
        values.put("countrycode", countryCode);
        try {
            db.insert("holiday", null, values);
        } catch (Exception e) {
            Log.d("insertHoliday_exception", e.getMessage());
        }
    }

    public void insertTimeDetails(SQLiteDatabase db, AccessTime accessTime) {
        ContentValues values = new ContentValues();

        int accessGroupID = accessTime.getAccessGroupID();
        int dayOfWeek = accessTime.getDayOfWeek();
        String startTime = accessTime.getStartTime();
        String endTime = accessTime.getEndTime();

        // The access group ID goes into the groupID column, which is the column getAccessTime and
        // isTimeDetailsExist match against.
        values.put("groupID", accessGroupID);
        values.put("dayOfWeek", dayOfWeek);
        values.put("startTime", startTime);
        values.put("endTime", endTime);

        try {
            db.insert("accesstime", null, values);
        } catch (Exception e) {
            Log.d("insertTimeDetails_exception", e.getMessage());
        }
    }

    /**
     * Only identity and group fields are written. The template starts as '-' and isSDKAdded as 0,
     * and email, isAdmin, divisionids, photourl, employeeid and accessQRCode stay NULL until the
     * update methods set them.
     */
    public void insertUser(SQLiteDatabase db, User user) {

        ContentValues values = new ContentValues();
        int userid = user.getUserID();
        String name = user.getName();
        String gender = user.getGender();
        int company_ID = user.getCompany_ID();
        int access_groupID = user.getAccessGroupID();
        int UID = user.getUID();

        values.put("userid", userid);
        values.put("uid", UID);
        values.put("name", name);
        values.put("gender", gender);
        values.put("company_ID", company_ID);
        values.put("accessGroupID", access_groupID);
        values.put("template", "-");
        values.put("isSDKAdded", 0);

        // A uid already present breaks the unique index, so insert returns -1 and the existing row
        // is kept.
        db.insert("user", null, values);
    }

    /**
     * Returns true as soon as one user stored with isAdmin 'true' has a template that is neither
     * empty nor the '-' placeholder; false otherwise, including when there are no admins.
     */
    public boolean isAdminFaceExist(SQLiteDatabase db) {
        String query = "Select template, email from USER where isAdmin = 'true'";

        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Log.e("isAdminFaceExist", cursor.getString(cursor.getColumnIndex("email")));

            if ((!(cursor.getString(cursor.getColumnIndex("template"))).equalsIgnoreCase("")) &&
                    !(cursor.getString(cursor.getColumnIndex("template"))).equalsIgnoreCase("-")) {

                cursor.close();
                return true;
            }

            cursor.moveToNext();
        }
        cursor.close();

        return false;
    }

    /**
     * Looks up the user table in sqlite_master first. If the table is absent it returns true at
     * once; SELECT 1 makes count 1 whenever a row comes back.
     */
    public boolean isCompanyIDSame(SQLiteDatabase db, int cid) {
        int count;
        boolean companyIDMatch = true;

        Cursor cursor1 = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", "user"});

        if (!cursor1.moveToFirst()) {
            cursor1.close();
            return true;
        }

        count = cursor1.getInt(0);
        cursor1.close();

        // The result is false only when users exist and none has company_ID equal to cid. Example:
        // rows with company 3 and 3 and cid 5 end with false; any row with 5 stops the scan with
        // true; an empty table gives true.
        if (count > 0) {
            Cursor cursor2 = db.query("user", null, null, null, null, null, null);
            cursor2.moveToFirst();
            if (cursor2.getCount() > 0) {
                int comID;
                while (!cursor2.isAfterLast()) {

                    comID = cursor2.getInt(cursor2.getColumnIndex("company_ID"));

                    if (comID == cid) {
                        companyIDMatch = true;
                        break;
                    } else {
                        companyIDMatch = false;
                    }

                    cursor2.moveToNext();
                }
            } else {
                companyIDMatch = true;
            }

            cursor2.close();

        } else {
            companyIDMatch = true;
        }

        return companyIDMatch;
    }

    /**
     * True when at least one accessgroup row has this accessGroupID; the row count is taken from
     * the cursor without reading any row.
     */
    public boolean isGroupExist(SQLiteDatabase db, int groupID) {
        String query;
        boolean status;

        query = "Select * from accessgroup where accessGroupID = " + groupID;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            status = true;
        } else {
            status = false;
        }

        cursor.close();
        return status;
    }

    /**
     * Returns true when a holiday row on this date has a divisionid equal to one of the
     * user's division ids. For example, divisionids "3,7" and a holiday row with divisionid 7 on
     * that date gives true.
     */
    public boolean isHoliday(SQLiteDatabase db, String date, int uid) {
        Cursor cursor;
        String query;

        String targetDivisionID = getDivisionFromUID(db, uid);
        // The pieces are compared as text and are not trimmed, so "3, 7" gives " 7", which never
        // equals a stored divisionid of 7.
        String[] divisionID = (targetDivisionID == null ? "" : targetDivisionID).split(",");

        query = "Select divisionid from holiday where date = ?";
        cursor = db.rawQuery(query, new String[]{String.valueOf(date)});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
            for (String s : divisionID) {
                // getString on the INTEGER column returns the number as text, for example "7",
                // which is what the split pieces are compared with.
                if (cursor.getString(cursor.getColumnIndex("divisionid")).equalsIgnoreCase(s)) {
                    Log.e("targetDivisionID", s);
                    cursor.close();
                    return true;
                }
            }
            } while (cursor.moveToNext());
            cursor.close();
            return false;
        } else {
            cursor.close();
            return false;
        }
    }

    //Check if the template is already exist in user field
    public boolean isTemplateExist(SQLiteDatabase db, int uid) {
        // Reads every user row, but the first row with this uid decides the result, and the unique
        // index allows at most one. A template of "" or "-" counts as no template.
        Cursor cursor = db.query("user", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            int user_ID = cursor.getInt(cursor.getColumnIndex("uid"));

            if (user_ID == (uid)) {
                if (!cursor.getString((cursor.getColumnIndex("template"))).equalsIgnoreCase("-") &&
                        !cursor.getString((cursor.getColumnIndex("template"))).equalsIgnoreCase("")) {
                    Log.d("TEMPLATE FOUND", "REPLACING TEMPLATE");
                    cursor.close();
                    return true;
                } else {
                    Log.d("TEMPLATE NOT FOUND", "NO TEMPLATE REPLACEMENT");
                    cursor.close();
                    return false;
                }
            }

            cursor.moveToNext();
        }
        cursor.close();
        Log.d("TEMPLATE NOT FOUND", "PROCEED TO ADD TEMPLATE");
        return false;
    }

    /**
     * Scans the whole accesstime table in Java and returns true on the first row whose groupID
     * equals the argument.
     */
    public boolean isTimeDetailsExist(SQLiteDatabase db, int groupID) {
        Cursor cursor = db.query("accesstime", null, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            int group_ID = cursor.getInt(cursor.getColumnIndex("groupID"));

            if (groupID == group_ID) {
                cursor.close();
                return true;
            }
            cursor.moveToNext();

        }
        cursor.close();
        return false;
    }

    /**
     * Tests presence only: true when the uid query returns any row.
     */
    public boolean isUserExist(SQLiteDatabase db, int uid) {
        String query;

        query = "Select uid from USER where uid = " + uid;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Dropping the tables also drops idx_user_uid with them, so the index creation in onCreate
     * succeeds again here.
     */
    public void reset(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'user'");
        db.execSQL("DROP TABLE IF EXISTS 'accessgroup'");
        db.execSQL("DROP TABLE IF EXISTS 'accesstime'");
        db.execSQL("DROP TABLE IF EXISTS 'holiday'");
        onCreate(db);
    }

    /**
     * Removes every accessgroup row with this ID. A missing ID removes nothing and raises no
     * error.
     */
    public void removeAccessGroupID(SQLiteDatabase db, int accessGroupID) {
        String query = "DELETE FROM 'accessgroup' WHERE accessGroupID = " + "'" + accessGroupID + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.d("deleteUser_exception", e.getMessage());
        }
    }

    /**
     * For each given group it deletes that group's users one by one through removeUser and
     * collects their uids. Example: groups [4] holding uids 10 and 11 deletes both and returns
     * [10, 11]. Groups with no users add nothing.
     */
    public ArrayList<Integer> removeInvalidUser(SQLiteDatabase db, ArrayList<Integer> invalidAccessGroupID) {
        String query;
        Cursor cursor;
        ArrayList<Integer> uidList = new ArrayList<>();

        for (int accessGroup : invalidAccessGroupID) {
            query = "Select uid from user where accessGroupID = " + accessGroup;
            cursor = db.rawQuery(query, null);

            if (cursor.moveToFirst()) {

                do {
                    removeUser(db, cursor.getInt(cursor.getColumnIndex("uid")));
                    uidList.add(cursor.getInt(cursor.getColumnIndex("uid")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return uidList;
    }

    public void removeUser(SQLiteDatabase db, int uid) {
        String query = "DELETE FROM 'user' WHERE UID = " + "'" + uid + "'";
        try {
            db.execSQL(query);
            Log.e("SQLite", "Delete " + uid);
        } catch (SQLiteException e) {
            Log.d("deleteUser_exception", e.getMessage());
        }
    }

    /**
     * Runs the same delete by uid as removeUser, without the success log line.
     */
    public void removeUserByQFMasterGroupID(SQLiteDatabase db, int uid) {
        String query = "DELETE FROM 'user' WHERE UID = " + "'" + uid + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.d("deleteUser_exception", e.getMessage());
        }
    }

    /**
     * This and the following UPDATE methods affect only the row with this uid. An unknown uid
     * updates zero rows and raises no error.
     */
    public void setAccessGroupByUID(SQLiteDatabase db, int accessGroupID, int uid) {
        String query = "UPDATE 'user' SET ACCESSGROUPID = '" + accessGroupID + "' WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.e("setAccessGroupByUID", e.getMessage());
        }
    }

    public void setAccessQRCode(SQLiteDatabase db, int uid, String QRCode) {
        String query = "UPDATE 'user' SET accessQRCode = ? WHERE UID = '" + uid + "'";
        try {
            // The value is bound as a parameter. String.valueOf turns a null QRCode into the
            // four-character text "null", which is then stored; the methods below that bind values
            // behave the same.
            db.execSQL(query, new Object[]{String.valueOf(QRCode)});
        } catch (SQLiteException e) {
            Log.d("setTemplateAdded_exception", e.getMessage());
        }
    }

    public void setTemplateAdded(SQLiteDatabase db, int uid, int count) {
        // The number stored here is the isSDKAdded value that getTemplate later filters on.
        String query = "UPDATE 'user' SET isSDKAdded = '" + count + "' WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.d("setTemplateAdded_exception", e.getMessage());
        }
    }

    /**
     * The text is stored as given and later split on commas by isHoliday and
     * getCurrentWeekHoliday. It should therefore look like "3,7", with no spaces.
     */
    public void updateDivisionIDs(SQLiteDatabase db, String pid, int uid) {
        String query = "UPDATE 'user' SET divisionids = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(pid)});
        } catch (SQLiteException e) {
            Log.e("updateIsAdmin", e.getMessage());
        }
    }

    public void updateEmail(SQLiteDatabase db, String email, int uid) {
        String query = "UPDATE 'user' SET email = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(email)});
        } catch (SQLiteException e) {
            Log.e("updateEmail", e.getMessage());
        }
    }

    public void updateEmployeeID(SQLiteDatabase db, String employeeid, int uid) {
        String query = "UPDATE 'user' SET employeeid = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(employeeid)});
        } catch (SQLiteException e) {
            Log.e("updateName", e.getMessage());
        }
    }

    public void updateGender(SQLiteDatabase db, String gender, int uid) {
        String query = "UPDATE 'user' SET GENDER = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(gender)});
        } catch (SQLiteException e) {
            Log.e("updateGender", e.getMessage());
        }
    }

    /**
     * Changes accessTimeID on every accessgroup row with this accessGroupID. The AccessGroup's
     * group value is not used here.
     */
    public void updateGroup(SQLiteDatabase db, AccessGroup accessGroup) {

        int accessGroupID = accessGroup.getAccessGroupID();
        int accessTimeID = accessGroup.getAccessTimeID();

        String query = "UPDATE 'accessgroup' SET accessTimeID = '" + accessTimeID + "' WHERE accessGroupID = '" + accessGroupID + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.d("updateTemplate_exception", e.getMessage());
        }
    }

    public void updateIsAdmin(SQLiteDatabase db, boolean isAdmin, int uid) {
        // Concatenating the boolean writes the text 'true' or 'false', which is the form
        // getAdminEmail and isAdminFaceExist compare against.
        String query = "UPDATE 'user' SET isAdmin = '" + isAdmin + "' WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.e("updateIsAdmin", e.getMessage());
        }
    }

    /**
     * Example: a name such as Jo's is written as 'Jo''s' inside the statement. A null name throws
     * NullPointerException at replace, before any SQL runs.
     */
    public void updateName(SQLiteDatabase db, String name, int uid) {
        // Single quotes are doubled to keep the SQL literal valid
        String query = "UPDATE 'user' SET NAME = '" + name.replace("'", "''") + "' WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query);
        } catch (SQLiteException e) {
            Log.e("updateName", e.getMessage());
        }
    }

    public void updatePhotoURL(SQLiteDatabase db, String photoURL, int uid) {
        String query = "UPDATE 'user' SET PHOTOURL = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(photoURL)});
        } catch (SQLiteException e) {
            Log.e("updatePhotoURL", e.getMessage());
        }
    }

    /**
     * Storing "-" here puts the user back into the no-template state that getNoTemplateUsers,
     * getTemplate and isTemplateExist recognise.
     */
    public void updateTemplate(SQLiteDatabase db, String template, int uid) {
        String query = "UPDATE 'user' SET TEMPLATE = ? WHERE UID = '" + uid + "'";
        try {
            db.execSQL(query, new Object[]{String.valueOf(template)});
        } catch (SQLiteException e) {
            Log.e("updateTemplate", e.getMessage());
        }
    }
}
