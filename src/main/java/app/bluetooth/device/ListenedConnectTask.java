/*
 * Adds an optional listener to ConnectTask. After execution the result is cast to Boolean, passed
 * through handleResult, then handed to the listener if one was given. A null result throws during
 * unboxing in handleResult, so the listener is never reached.
 */
package app.bluetooth.device;

import android.content.Context;

public final class ListenedConnectTask extends ConnectTask {
    public final ResultCallback listener;

    @Override
    public void onPostExecute(Object booleanQuipTeamDbResultBulk) {
        Boolean result = (Boolean) booleanQuipTeamDbResultBulk;
        super.handleResult(result);

        if (this.listener != null) {
            this.listener.onResult(result);
        }
    }

    public ListenedConnectTask(Context ctx, int mode, LockDevice callback, ResultCallback listener) {
        super(ctx, mode, callback);
        this.listener = listener;
    }
}
