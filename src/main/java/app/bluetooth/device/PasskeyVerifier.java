/*
 * Sends an AT passkey command through the BLE manager and waits for the reply captured by a
 * ResultHolder, polling every 50 ms for up to 5000 ms.
 */
package app.bluetooth.device;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;

public class PasskeyVerifier {
    public static boolean verifyPasskey(String password) {
        final String passwordCommand = "AT+PASSKEY=" + password + "\r\n";
        final BleConnectionManager manager = ZKBluetoothFactory.getBluetoothManagerBLE();
        final String[] result = new String[1];
        // The sink is installed before sending so that a quick reply is not missed.
        manager.setValueSink(new ResultHolder(result));
        byte[] data = null;
        if (passwordCommand != null) {
            data = passwordCommand.getBytes();
            BleLog.clear();
            manager.sendData(data);
        } else {
            manager.sendData(data);
        }

        // The loop ends on the first reply or after 100 polls of 50 ms; with no reply by then the
        // method returns false.
        int timer = 0;
        while (timer < 5000) {
            SleepUtil.sleep(50);
            timer += 50;
            if (result[0] != null) {
                break;
            }
        }

        // Accepts the reply with or without its leading dash, CRLF included; any other text,
        // including one without CRLF, is a rejection.
        return ((null != result[0])
                && ((result[0].equals("-PASSKEY TRUE\r\n"))
                || (result[0].equals("-PASSKEY TRUE\r\n".replace("-", "")))));
    }
}
