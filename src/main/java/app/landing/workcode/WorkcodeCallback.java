/*
 * Result hook; `WorkcodeItemClickListener` calls `onResult(true)` after saving a leaf workcode.
 */
package app.landing.workcode;

public interface WorkcodeCallback {
    void onResult(Boolean success);
}
