package app.bluetooth.device;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Trace of the lock and pull steps. The callers pass no message, so each call records where it was
 * made (class, method and line of the caller) at its level, both in the log and in a short trace
 * that clear() starts afresh before each command.
 */
public class BleLog {
    public static final String TAG = "BleLog";
    private static final int MAX_ENTRIES = 200;
    private static final List<String> trace = new ArrayList<>();

    public static void debug() {
        String entry = record("D");
        Log.d(TAG, entry);
    }

    public static void error() {
        String entry = record("E");
        Log.e(TAG, entry);
    }

    /** Called from catch blocks: records the failing call site at error level. */
    public static void logException() {
        String entry = record("X");
        Log.e(TAG, entry);
    }

    public static void clear() {
        synchronized (trace) {
            trace.clear();
        }
    }

    private static String record(String level) {
        // [0] record, [1] debug/error/logException, [2] the caller (a Throwable's trace starts here on every runtime)
        StackTraceElement[] stack = new Throwable().getStackTrace();
        StackTraceElement caller = stack.length > 2 ? stack[2] : null;
        String entry = level + " " + (caller == null ? "?" : caller.getClassName() + "." + caller.getMethodName()
                + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")");
        synchronized (trace) {
            if (trace.size() == MAX_ENTRIES) {
                trace.remove(0);
            }
            trace.add(entry);
        }
        return entry;
    }
}
