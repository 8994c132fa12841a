/*
 * Runs a timed-open control call in the background on the base task's handle with the stored mode.
 * It keeps the raw code in result and reports success as a code of zero or more. handleResult runs
 * the base post-execute, then unboxes the flag.
 */
package app.bluetooth.device;

import android.content.Context;

public class ConnectTask extends BaseLockTask {

    public int result;
    public int mode;

    @Override
    public Object doInBackground(Object[] params)
    {
        result =  TimedOpenControl.controlTimedOpen(getHandle(), mode);

        return result >= 0;
    }

    public void handleResult(Boolean booleanQuipTeamDbResultBulk) {
        super.onPostExecute(booleanQuipTeamDbResultBulk);
        // a null result is rejected here
        booleanQuipTeamDbResultBulk.booleanValue();
    }

    public ConnectTask(Context ctx, int mode, LockDevice callback) {
        super(ctx, callback);
        this.mode = mode;
    }
}
