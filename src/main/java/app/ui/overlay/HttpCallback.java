package app.ui.overlay;

/**
 * Adds no members; it only ties this package to the okhttp3.Callback type.
 */
public abstract class HttpCallback implements okhttp3.Callback {
}
