/*
 * Manages SQLite database "QF_iTT", version 1, whose UserTemplate table holds one row per user id.
 * saveUserTemplate inserts an AccessUser with is_sdk_added set to 0. getTemplates returns rows
 * filtered by that flag as Template objects. setTemplateAdded changes the flag, and updateTemplate
 * replaces a stored template, both keyed on user_id. Every method opens the database through the
 * helper's getWritableDatabase.
 */
package app.itt.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixririx.qfmaster.utils.object.Template;

import common.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateDbHelper extends SQLiteOpenHelper {
    public static final String TAG = VisitorDbHelper.class.getSimpleName();

    public TemplateDbHelper(Context context) {
        super(context, "QF_iTT", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created; the drop clears any leftover
        // table before the create.
        db.execSQL("DROP TABLE IF EXISTS UserTemplate");
        db.execSQL("CREATE TABLE IF NOT EXISTS UserTemplate (conversation_id INTEGER PRIMARY KEY, user_name VARCHAR, user_id VARCHAR, profile_id VARCHAR, user_template VARCHAR, user_photo_url VARCHAR, is_face_enabled VARCHAR, is_sdk_added INTEGER)");
    }

    /**
     * With the version fixed at 1 this is never called, so the schema can only change through
     * onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns true both when a row is inserted and when one already existed, because newRowCreated
     * stays 0 when no insert is made. A second save for the same id leaves the existing row's
     * values unchanged.
     */
    public boolean saveUserTemplate(AccessStatus.AccessUser user) {
        SQLiteDatabase sqlDb = getWritableDatabase();
        boolean createSucessful = false;
        long newRowCreated = 0;

        ContentValues values = new ContentValues();
        values.put("user_name", user.userName);
        values.put("user_id", user.userId);
        values.put("profile_id", user.profileId);
        values.put("user_photo_url", user.photoUrl);
        values.put("user_template", user.templateId);
        values.put("is_face_enabled", user.faceEnabled ? "Y" : "N");
        values.put("is_sdk_added", 0);

        // Only insert when no row exists yet for this user id
        Cursor existing = getWritableDatabase().rawQuery("SELECT * FROM UserTemplate WHERE user_id = ?", new String[]{String.valueOf(user.userId)});
        // The cursor is closed before inserting so that it is not held open during the write.
        int count = existing.getCount();
        existing.close();
        if(count <= 0)
            newRowCreated = sqlDb.insert("UserTemplate", null, values);

        // Debug output of the row count and whether each column of every row holds a value. Its
        // cost grows with the table size.
        android.util.Log.d("ITTDatabase size", String.valueOf(DatabaseUtils.queryNumEntries(getReadableDatabase(), "UserTemplate")));
        String tableString = String.format("Table %s:\n", "UserTemplate");
        Cursor allRows  = getWritableDatabase().rawQuery("SELECT * FROM " + "UserTemplate", null);
        if (allRows  != null && sqlDb.isOpen()) {
            if (allRows.moveToFirst() ){
                String[] columnNames = allRows.getColumnNames();
                do {
                    for (String name: columnNames) {
                        tableString = PrefsUtils.builder(tableString).append(String.format("%s: %s\n",
                                name,
                                allRows.isNull(allRows.getColumnIndex(name)) ? "null" : "set")).toString();
                    }
                    tableString = PrefsUtils.concat(tableString, "\n");
                } while (allRows.moveToNext());
            }
            allRows.close();
        }
        android.util.Log.d("ITTDatabase data", tableString);
        // SQLiteDatabase.insert returns -1 on failure, which makes the result false.
        if(newRowCreated != -1)
            createSucessful = true;

        return createSucessful;
    }

    /**
     * Matches is_sdk_added with the int joined into the SQL text. Rows whose template is "-" are
     * skipped, and user_id is read as an int for Template.
     */
    public List getTemplates(int status) {
        SQLiteDatabase db = getWritableDatabase();
        List templateList = new ArrayList<>();

        Cursor allRows  = db.rawQuery("Select user_id, user_name, user_template from UserTemplate where is_sdk_added = " + status, null);

        if (allRows != null && db.isOpen()) {
            if (allRows.moveToFirst()){
                do {
                    String template = allRows.getString(allRows.getColumnIndex("user_template"));
                    if(!template.equalsIgnoreCase("-")){

                        Template tpl = new Template(allRows.getInt(allRows.getColumnIndex("user_id")),
                                allRows.getString(allRows.getColumnIndex("user_name")),
                                allRows.getString(allRows.getColumnIndex("user_template")));

                        templateList.add(tpl);
                    }
                } while (allRows.moveToNext());
            }

            allRows.close();
        }

        return templateList;
    }

    /**
     * Updates every row with that user id. An SQLiteException is logged and swallowed, so callers
     * cannot tell whether the update happened.
     */
    public void setTemplateAdded(String userId, int status) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("UPDATE UserTemplate SET is_sdk_added = ? WHERE user_id = ?", new Object[]{status, String.valueOf(userId)});
        }
        catch(SQLiteException ex) {
            android.util.Log.d("setTemplateAdded_exception", ex.getMessage());
        }
    }

    /**
     * Both values are bound as strings; errors are only logged, as in setTemplateAdded.
     */
    public void updateTemplate(String templateId, String employeeId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("UPDATE UserTemplate SET user_template = ? WHERE user_id = ?", new Object[]{String.valueOf(templateId), String.valueOf(employeeId)});
        }
        catch(SQLiteException ex) {
            android.util.Log.e("updateTemplate", ex.getMessage());
        }
    }


}
