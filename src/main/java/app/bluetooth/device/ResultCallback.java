/*
 * Single-method callback through which the lock tasks report a boolean outcome.
 */
package app.bluetooth.device;

public interface ResultCallback {

    void onResult(boolean success);

}
