/*
 * Opens SQLite database "QF_VMS", version 1, and creates the VisitorTemplate table for visitor
 * names, ids and visitation ids on first creation. Upgrades do nothing, and this class defines no
 * queries.
 */
package app.itt.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VisitorDbHelper extends SQLiteOpenHelper {
    public static final String TAG = VisitorDbHelper.class.getSimpleName();

    public VisitorDbHelper(Context context) {
        super(context, "QF_VMS", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE VisitorTemplate (conversation_id INTEGER PRIMARY KEY, visitor_name VARCHAR, visitor_id VARCHAR, visitation_id VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
