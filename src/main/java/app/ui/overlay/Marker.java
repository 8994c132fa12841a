/*
 * Declares no members; it serves only as a type that other classes can implement.
 */
package app.ui.overlay;

public interface Marker {
}
