/*
 * Reads the single qfMasterId from the VMSSession preferences file under the key qfMasterID,
 * giving an empty string when nothing is stored; the class only loads and never writes.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session data stored in shared preferences
 */
public class MasterSession
{
    public String qfMasterId;
    
    public static MasterSession load(Context context)
    {
        SharedPreferences sharedPrefs = context.getSharedPreferences("VMSSession", Context.MODE_PRIVATE);
        
        MasterSession session = new MasterSession();
        
        session.qfMasterId = sharedPrefs.getString("qfMasterID", "");
        
        return session;
    }
}
