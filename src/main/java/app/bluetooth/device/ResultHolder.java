/*
 * Value sink that stores each received string in slot 0 of a caller-owned array, which
 * PasskeyVerifier polls.
 */
package app.bluetooth.device;

public final class ResultHolder implements BleConnectionManager.ValueSink {
    public final String[] result;

    public ResultHolder(String[] result) {
        this.result = result;
    }

    @Override
    public void onValue(String value) {
        result[0] = value;
    }
}
