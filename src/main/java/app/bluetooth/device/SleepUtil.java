package app.bluetooth.device;

import android.util.DisplayMetrics;

public class SleepUtil {
    static {
        new DisplayMetrics();
    }

    /**
     * Interrupts are caught and printed, so the sleep may end early without the caller knowing.
     */
    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
