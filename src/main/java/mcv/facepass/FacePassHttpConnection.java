/*
 * Sends a string body over HttpURLConnection and returns the response text decoded as UTF-8, or
 * errorRet ("error") on a non-200 status, an I/O failure or a malformed URL. httpConnection opens
 * the connection, writes the body, then reads either the input stream or the error stream through
 * changeInputStream. Callers detect failure by comparing the result with errorRet, since these
 * failures are logged and not thrown.
 */
package mcv.facepass;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 功能描述：MCV Http请求
 */
public class FacePassHttpConnection {
    /**
     * setConnectTimeout takes milliseconds, so this is three seconds; it bounds only establishing
     * the connection.
     */
    public static final int CONNECTIONTIMEOUT = 3000;
    public static final String DEBUG_TAG = "FacePassHttpConnection";
    public static final String errorRet = "error";

    /**
     * Reads to end of stream and decodes all bytes at once with the named charset, so a multi-byte
     * character split across reads still decodes. A null stream or an IOException, including
     * UnsupportedEncodingException for an unknown charset name, yields errorRet; the stream is
     * left open for the caller.
     */
    public static String changeInputStream(InputStream paramInputStream, String paramString) {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        // 1024 字节缓冲区
        byte[] arrayOfByte = new byte['Ѐ'];
        int i = 0;
        if (paramInputStream != null) {
            try {
                while ((i = paramInputStream.read(arrayOfByte)) != -1) {
                    localByteArrayOutputStream.write(arrayOfByte, 0, i);
                }
                return new String(localByteArrayOutputStream.toByteArray(), paramString);
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                Log.e(DEBUG_TAG, "change inputStream exception " + localIOException.getMessage());
                return errorRet;
            }
        }
        return errorRet;
    }

    public static String httpConnection(String paramString1, String paramString2, String paramString3) {
        // Stays errorRet unless a 200 body is read, which is what the exception paths below
        // return.
        Object localObject = errorRet;
        try {
            URL localURL = new URL(paramString1);
            HttpURLConnection localHttpURLConnection = null;
            try {
                localHttpURLConnection = (HttpURLConnection) localURL.openConnection();
                localHttpURLConnection.setConnectTimeout(CONNECTIONTIMEOUT);
                localHttpURLConnection.setDoInput(true);
                localHttpURLConnection.setDoOutput(true);
                localHttpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Content-Length is counted from the same getBytes() encoding written below; for
                // example, a 10-character ASCII body gives 10.
                localHttpURLConnection.setRequestProperty("Content-Length", String.valueOf(paramString2.getBytes().length));
                localHttpURLConnection.setRequestMethod(paramString3);
                localHttpURLConnection.getOutputStream().write(paramString2.getBytes());
                int responseCode = localHttpURLConnection.getResponseCode();
                // Only exactly 200 counts as success; for example, 201 or 204 takes this path and
                // returns errorRet.
                if (responseCode != 200) {
                    // From here the two parameters hold the status code and the error body for
                    // logging, not the request body and method.
                    paramString2 = String.valueOf(responseCode);
                    InputStream localErrorStream = localHttpURLConnection.getErrorStream();
                    // getErrorStream can return null when there is no error body;
                    // changeInputStream then gives errorRet, and the null check skips the close.
                    paramString3 = changeInputStream(localErrorStream, "UTF-8");
                    if (localErrorStream != null) {
                        localErrorStream.close();
                    }
                    Log.e(DEBUG_TAG, "error code: " + paramString2);
                    Log.e(DEBUG_TAG, "error message: " + paramString3);
                    return errorRet;
                } else {
                    InputStream localInputStream = localHttpURLConnection.getInputStream();
                    String localResult = changeInputStream(localInputStream, "UTF-8");
                    localInputStream.close();
                    localObject = localResult;
                    return (String) localObject;
                }
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                Log.e(DEBUG_TAG, "http exception " + localIOException.getMessage());
                return (String) localObject;
            } finally {
                if (localHttpURLConnection != null) {
                    // Runs on every exit from the inner try, including the returns inside it.
                    localHttpURLConnection.disconnect();
                }
            }
        } catch (MalformedURLException localMalformedURLException) {
            // Thrown by the URL constructor, before any connection is opened, so there is nothing
            // to disconnect.
            localMalformedURLException.printStackTrace();
            Log.e(DEBUG_TAG, "url changing exception " + localMalformedURLException.getMessage());
            return (String) localObject;
        }
    }
}
