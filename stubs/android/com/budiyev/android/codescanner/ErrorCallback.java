// Stand-in for com.budiyev.android.codescanner.ErrorCallback (budiyev code-scanner, not served by Maven Central):
// receives camera or decoder errors, on the thread where they happen.
package com.budiyev.android.codescanner;

public interface ErrorCallback {
    void onError(Throwable thrown);
}
