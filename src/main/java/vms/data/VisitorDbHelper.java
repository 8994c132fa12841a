/*
 * Keeps a local SQLite table, VisitorTemplate in database QF_VMS, linking visitor IDs to names and
 * visitation IDs. addVisitor inserts one row, storing both IDs as text. getVisitationId looks a
 * visitor up by that text and returns the visitation ID of the last matching row, or an empty
 * string when none matches or the query fails. The table is created when the database is first
 * opened, at version 1.
 */
package vms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class VisitorDbHelper extends SQLiteOpenHelper {
    public static final String TAG = VisitorDbHelper.class.getSimpleName();

    public VisitorDbHelper(Context context) {
        super(context, "QF_VMS", null, 1);
    }

    //check for existing visitor registration, if yes, return the visitation ID
    public String getVisitationId(String visitorUUID) {
        // Stays empty when no row matches, which is also what the caller gets back.
        String visitationId = "";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor curvisitor = null;

        try {
            curvisitor = db.rawQuery("SELECT * FROM VisitorTemplate WHERE visitor_id = ?", new String[]{visitorUUID});
            if (curvisitor.getCount() > 0) {
                // With several rows for one visitor, each pass overwrites the value, so the last
                // row the cursor returns wins.
                while (curvisitor.moveToNext()) {
                    visitationId = curvisitor.getString(curvisitor.getColumnIndex("visitation_id"));
                }
                curvisitor.close();
                return visitationId;
            }
        } catch (Exception e) {
            Log.d(TAG, "getExistingVisitor: " + e);
            // The finally block still closes the cursor before this value is returned.
            return "";
        } finally {
            if (curvisitor != null && !curvisitor.isClosed())
                curvisitor.close();
        }

        if (db.isOpen())
            db.close();

        return visitationId;
    }

    /**
     * Adds one row for a visitor whose face template was loaded; true when the row was inserted.
     */
    public boolean addVisitor(String name, int visitorId, int visitationId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("visitor_name", name);
        // IDs are stored as decimal text, so a lookup must pass the same text, e.g. visitorId 42
        // is found with "42".
        values.put("visitor_id", String.valueOf(visitorId));
        values.put("visitation_id", String.valueOf(visitationId));
        long rowId = db.insert("VisitorTemplate", null, values);
        // insert returns -1 on failure instead of throwing, so a failed insert shows up only as
        // false here.
        return rowId != -1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // conversation_id is an INTEGER PRIMARY KEY, so SQLite assigns it when addVisitor leaves
        // it out.
        String createTableSQL = "CREATE TABLE VisitorTemplate (conversation_id INTEGER PRIMARY KEY, visitor_name VARCHAR, visitor_id VARCHAR, visitation_id VARCHAR)";

        db.execSQL(createTableSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
