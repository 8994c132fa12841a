package app.bluetooth.device;

import android.util.DisplayMetrics;

public class SleepUtil {
    static {
        new DisplayMetrics();
    }

    /**
     * Interrupts are caught and printed and the interrupt flag is restored, so the sleep may end early.
     */
    public static void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
