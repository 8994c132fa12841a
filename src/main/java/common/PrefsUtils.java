/*
 * Thin static wrappers over StringBuilder, SharedPreferences, Dialog, Log and OkHttp's HttpUrl.
 * Most methods forward to one base helper under another name, so a change to a base helper such as
 * newBuilder, buildPath, pad, putString, inflateView, buildParams or buildUrl reaches every alias
 * that calls it. No state is kept between calls.
 */
package common;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.util.LinkedHashMap;

import okhttp3.HttpUrl;

/**
 * The app's shared outline helpers: string building, preference writes, dialog set-up, log lines,
 * request tags and query URLs. Each helper keeps the other names its callers use.
 */
public final class PrefsUtils {

    /**
     * Private so the class holds static helpers only.
     */
    private PrefsUtils() {
    }

    /**
     * Base of the builder aliases; each call returns a new builder seeded with s.
     */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder builder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder newLogBuilder(String s) {
        return newBuilder(s);
    }

    public static StringBuilder startHtml(String s) {
        return newBuilder(s);
    }

    /** Appends the external storage directory and then {@code sub}. */
    public static String buildPath(StringBuilder sb, String sub) {
        // Appends to the caller's builder in place, so text already in sb comes first; e.g. sb
        // holding "x" and sub "/a" gives "x" + the storage path + "/a".
        return sb.append(Environment.getExternalStorageDirectory()).append(sub).toString();
    }

    public static String appendToString(StringBuilder sb, String sub) {
        return buildPath(sb, sub);
    }

    public static String storagePath(StringBuilder sb, String sub) {
        return buildPath(sb, sub);
    }

    /**
     * Unlike the StringBuilder overload, this one adds no storage directory and only joins the
     * three strings.
     */
    public static String buildPath(String a, String b, String c) {
        return a + b + c;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String pad(String s, int i) {
        // Appends the number's decimal text with no padding: pad("id", 7) gives "id7".
        return s + i;
    }

    public static String concatInt(String s, int i) {
        return pad(s, i);
    }

    public static String buildKey(String s, int i) {
        return pad(s, i);
    }

    public static String padLeft(String s, String pad) {
        // Puts pad in front of s once, whatever the lengths: padLeft("5", "0") gives "05".
        return pad + s;
    }

    public static String appendAll(StringBuilder sb, String a, String b, String c) {
        return sb.append(a).append(b).append(c).toString();
    }

    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        // apply() writes to disk in the background; the new value is readable from prefs at once.
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void putString(SharedPreferences prefs, String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Overloads chosen by the value's type route to the matching typed writer.
     */
    public static void put(SharedPreferences prefs, String key, String value) {
        putString(prefs, key, value);
    }

    public static void put(SharedPreferences prefs, String key, int value) {
        putInt(prefs, key, value);
    }

    public static void put(SharedPreferences prefs, String key, boolean value) {
        putBoolean(prefs, key, value);
    }

    public static void saveString(SharedPreferences prefs, String key, String value) {
        putString(prefs, key, value);
    }

    public static void appendString(Context ctx, int res, StringBuilder sb, String tail) {
        // Writes into the caller's builder and returns nothing; the resource text comes before
        // tail.
        sb.append(ctx.getString(res)).append(tail);
    }

    public static void appendResource(Context ctx, int res, StringBuilder sb, String tail) {
        appendString(ctx, res, sb, tail);
    }

    /** Sets the dialog's layout and cancelability and returns its view {@code id}. */
    public static View inflateView(Dialog dialog, int layout, boolean cancelable, int id) {
        // The layout must be set before the lookup; findViewById on a dialog with no content finds
        // nothing.
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        return dialog.findViewById(id);
    }

    public static View setUpDialog(Dialog dialog, int layout, boolean cancelable, int id) {
        return inflateView(dialog, layout, cancelable, id);
    }

    public static View inflateDialog(Dialog dialog, int layout, boolean cancelable, int id) {
        return inflateView(dialog, layout, cancelable, id);
    }

    public static View inflateDialogView(Dialog dialog, int layout, boolean cancelable, int id) {
        return inflateView(dialog, layout, cancelable, id);
    }

    public static void logError(Throwable e, StringBuilder prefix, String tag) {
        // The prefix builder is changed in place; a throwable without a message adds "null".
        Log.e(tag, prefix.append(e.getMessage()).toString());
    }

    /** Logs the request and returns the (empty) map of request tags. */
    public static <K, V> LinkedHashMap<K, V> buildParams(String tag, String url) {
        Log.d(tag, url);
        // Each call returns a new empty map; LinkedHashMap keeps tags in insertion order.
        return new LinkedHashMap<>();
    }

    public static <K, V> LinkedHashMap<K, V> createTagMap(String tag, String url) {
        return buildParams(tag, url);
    }

    public static <K, V> LinkedHashMap<K, V> createMap(String tag, String url) {
        return buildParams(tag, url);
    }

    public static <K, V> LinkedHashMap<K, V> buildMap(String tag, String url) {
        return buildParams(tag, url);
    }

    public static <K, V> LinkedHashMap<K, V> buildTagMap(String tag, String url) {
        return buildParams(tag, url);
    }

    public static HttpUrl buildUrl(HttpUrl.Builder b, String k1, String v1, String k2, String v2) {
        // k1=v1 is added before k2=v2, and HttpUrl encodes both pairs for the query string.
        return b.addQueryParameter(k1, v1).addQueryParameter(k2, v2).build();
    }

    public static HttpUrl addParamsAndBuild(HttpUrl.Builder b, String k1, String v1, String k2, String v2) {
        return buildUrl(b, k1, v1, k2, v2);
    }

    public static HttpUrl addQueryParams(HttpUrl.Builder b, String k1, String v1, String k2, String v2) {
        return buildUrl(b, k1, v1, k2, v2);
    }
}
