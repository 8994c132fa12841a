/*
 * Runs periodic group sync for one FacePassHandler: each pass gets request data from native code,
 * posts it to a fixed path on port 8080 of the given host, hands a non-error reply to
 * handleSyncResultData, then sleeps for the handler's interval.
 */
package mcv.facepass;

import android.util.Log;

import mcv.facepass.auth.FacePassAuth;

class SyncThread extends Thread {
    private final FacePassHandler handler;
    private final String host;

    SyncThread(FacePassHandler facePassHandler, String host) {
        handler = facePassHandler;
        this.host = host;
    }

    @Override
    public void run() {
        // Ends when auto-sync is disabled, the handle is released or authorization is lost; this
        // is tested only between passes.
        while (handler.enableAutoSyncFlag && handler.nativeHandle != 0 && FacePassAuth.getAuthStatus()) {
            String requestData = FacePassGroupManageNative.getSyncRequestData(handler.nativeHandle);
            String saveUserCodeInfoBackUrl = new StringBuilder().append("http://").append(host).append(":8080/api/service/sync/v1").toString();
            String response = FacePassHttpConnection.httpConnection(saveUserCodeInfoBackUrl, requestData, "POST");
            // The string "error" marks a failed request; any other reply is treated as sync data.
            if(!"error".equals(response)) {
                try {
                    // 传入handle,同步返回的结果
                    handler.handleSyncResultData(response.getBytes());
                } catch (FacePassException e) {
                    e.printStackTrace();
                }
            }else{
                Log.e("FacePassHandler", "sync group fail");
            }
            Log.i("FacePassHandler", "request sync group");
            try {
                // An interrupted sleep is only logged, and the loop goes on.
                Thread.sleep(handler.intervalMSec);
            } catch (InterruptedException e) {
                Log.e("FacePassHandler", e.toString());
            }
        }
    }
}
