// Stand-in for the ZK pull SDK native library (libpullsdk, com.quanetia.android.pullsdk.PullSDK): a Java delegate, see below.
package com.quanetia.android.pullsdk;

import android.util.Base64;
import android.util.Log;

import com.quanetia.android.bluetooth.ZKBluetoothFactory;
import com.quanetia.android.bluetooth.ZKBluetoothManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the ZK pull SDK's native library (libpullsdk, not available here), as a Java
 * delegate with the same static entry points. Like the native SDK it talks to the device through
 * the shared Bluetooth manager (ZKBluetoothFactory: write() out, read() in), one request and one
 * reply per call, as text lines:
 *   request  "PULL <VERB> <arg> ...\r\n"   (args URL-encoded, UTF-8 or the charset set by SetCharset)
 *   reply    "PULL <ret>[ <payload>]\r\n"  (ret: the device's return code; payload Base64, for the Get* calls)
 * Verbs: CONNECT passwd, DISCONNECT, CONTROL op p1 p2 p3 p4 options, SETPARAM cmd, GETPARAM options,
 * GETDATA table filter fields options, SETDATA table data options, DELETEDATA table filter options,
 * GETTABLESTRUCT, SETTABLESTRUCT cmd, GETFILE filename options, SETFILE filename options payload.
 * Connect returns a handle (nonzero) when the device answers ret 0, else 0. No link, a bad handle or
 * no reply within the timeout gives PULL_ERROR (-2). PullLastError is the last failure's code.
 */
public class PullSDK {
    public static final String TAG = "PullSDK";
    public static final int PULL_ERROR = -2;
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int CHARSET_UTF8 = 1;

    private static long openHandle;
    private static long nextHandle = 1;
    private static int lastError;
    private static int timeoutMs = DEFAULT_TIMEOUT_MS;
    private static Charset charset = StandardCharsets.UTF_8;

    /** parameters: "protocol=BLUETOOTH,address=...,timeout=<ms>,passwd=<password>" (passwd last). */
    public static synchronized long Connect(String parameters) {
        String passwd = "";
        int timeout = DEFAULT_TIMEOUT_MS;
        int at = parameters.indexOf("passwd=");
        if (at >= 0) {
            passwd = parameters.substring(at + "passwd=".length());
        }
        for (String part : (at >= 0 ? parameters.substring(0, at) : parameters).split(",")) {
            if (part.startsWith("timeout=")) {
                try {
                    timeout = Integer.parseInt(part.substring("timeout=".length()).trim());
                } catch (NumberFormatException e) {
                    timeout = DEFAULT_TIMEOUT_MS;
                }
            }
        }
        timeoutMs = timeout > 0 ? timeout : DEFAULT_TIMEOUT_MS;
        openHandle = 0;
        String[] reply = exchange("CONNECT", passwd);
        if (reply == null) {
            return 0;
        }
        int ret = parseRet(reply);
        if (ret != 0) {
            lastError = ret;
            return 0;
        }
        openHandle = nextHandle++;
        return openHandle;
    }

    public static synchronized int Disconnect(long handle) {
        if (!checkHandle(handle)) {
            return PULL_ERROR;
        }
        openHandle = 0;
        // the link is dropped without waiting for the device's answer
        ZKBluetoothManager manager = ZKBluetoothFactory.getZKBluetoothManager();
        if (manager != null) {
            byte[] line = ("PULL DISCONNECT\r\n").getBytes(charset);
            manager.write(line, 0, line.length);
        }
        return 0;
    }

    public static synchronized int PullLastError() {
        return lastError;
    }

    public static synchronized void SetCharset(int charsetCode) {
        charset = charsetCode == CHARSET_UTF8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
    }

    public static synchronized int ControlDevice(long handle, long operationId, long param1, long param2, long param3, long param4, String options) {
        return simple(handle, "CONTROL", String.valueOf(operationId), String.valueOf(param1), String.valueOf(param2),
                String.valueOf(param3), String.valueOf(param4), options);
    }

    public static synchronized int SetDeviceParam(long handle, String cmd) {
        return simple(handle, "SETPARAM", cmd);
    }

    public static synchronized int GetDeviceParam(long handle, byte[] buffer, int[] bufferSize, String options) {
        return withPayload(handle, buffer, bufferSize, "GETPARAM", options);
    }

    public static synchronized int GetDeviceData(long handle, byte[] buffer, int[] bufferSize, String table, String filter, String fields, String options) {
        return withPayload(handle, buffer, bufferSize, "GETDATA", table, filter, fields, options);
    }

    public static synchronized int SetDeviceData(long handle, String table, String data, String options) {
        return simple(handle, "SETDATA", table, data, options);
    }

    public static synchronized int DeleteDeviceData(long handle, String table, String filter, String options) {
        return simple(handle, "DELETEDATA", table, filter, options);
    }

    public static synchronized int GetTableStruct(long handle, byte[] buffer, int[] bufferSize) {
        return withPayload(handle, buffer, bufferSize, "GETTABLESTRUCT");
    }

    public static synchronized int SetTableStruct(long handle, String cmd) {
        return simple(handle, "SETTABLESTRUCT", cmd);
    }

    public static synchronized int GetDeviceFileData(long handle, byte[] buffer, int[] bufferSize, String filename, String options) {
        return withPayload(handle, buffer, bufferSize, "GETFILE", filename, options);
    }

    public static synchronized int SetDeviceFileData(long handle, String filename, byte[] buffer, int size, String options) {
        byte[] data = new byte[Math.max(0, Math.min(size, buffer == null ? 0 : buffer.length))];
        if (data.length > 0) {
            System.arraycopy(buffer, 0, data, 0, data.length);
        }
        return simple(handle, "SETFILE", filename, options, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    private static boolean checkHandle(long handle) {
        if (handle == 0 || handle != openHandle) {
            lastError = PULL_ERROR;
            return false;
        }
        return true;
    }

    private static int simple(long handle, String verb, String... args) {
        if (!checkHandle(handle)) {
            return PULL_ERROR;
        }
        String[] reply = exchange(verb, args);
        if (reply == null) {
            return PULL_ERROR;
        }
        int ret = parseRet(reply);
        if (ret < 0) {
            lastError = ret;
        }
        return ret;
    }

    /** bufferSize[0]: capacity in, payload length out; a payload longer than the buffer is cut. */
    private static int withPayload(long handle, byte[] buffer, int[] bufferSize, String verb, String... args) {
        if (!checkHandle(handle)) {
            return PULL_ERROR;
        }
        String[] reply = exchange(verb, args);
        if (reply == null) {
            return PULL_ERROR;
        }
        int ret = parseRet(reply);
        if (ret < 0) {
            lastError = ret;
            return ret;
        }
        byte[] payload = reply.length > 2 ? Base64.decode(reply[2], Base64.NO_WRAP) : new byte[0];
        int size = Math.min(payload.length, Math.min(buffer.length, bufferSize[0]));
        System.arraycopy(payload, 0, buffer, 0, size);
        bufferSize[0] = size;
        return ret;
    }

    private static int parseRet(String[] reply) {
        try {
            return Integer.parseInt(reply[1]);
        } catch (RuntimeException e) {
            lastError = PULL_ERROR;
            return PULL_ERROR;
        }
    }

    /** Sends one request line and waits for the "PULL ..." reply line; null when there is none. */
    private static String[] exchange(String verb, String... args) {
        ZKBluetoothManager manager = ZKBluetoothFactory.getZKBluetoothManager();
        if (manager == null) {
            lastError = PULL_ERROR;
            return null;
        }
        StringBuilder request = new StringBuilder("PULL ").append(verb);
        for (String arg : args) {
            request.append(' ').append(encode(arg == null ? "" : arg));
        }
        request.append("\r\n");
        byte[] out = request.toString().getBytes(charset);
        if (manager.write(out, 0, out.length) != out.length) {
            Log.d(TAG, verb + ": not sent");
            lastError = PULL_ERROR;
            return null;
        }
        StringBuilder received = new StringBuilder();
        byte[] buffer = new byte[256];
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            int count = manager.read(buffer, 0, buffer.length);
            if (count > 0) {
                received.append(new String(buffer, 0, count, charset));
                int end;
                while ((end = received.indexOf("\r\n")) >= 0) {
                    String line = received.substring(0, end);
                    received.delete(0, end + 2);
                    if (line.startsWith("PULL ")) {
                        return line.split(" ");
                    }
                }
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        Log.d(TAG, verb + ": no reply");
        lastError = PULL_ERROR;
        return null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, charset.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
