package app.ui.overlay;

/**
 * Adds no members; it only ties this package to the h.f_2 type.
 */
public class HttpCallback implements h.f_2 {
}
