// Stand-in for com.budiyev.android.codescanner.DecodeCallback (budiyev code-scanner, not served by Maven Central):
// receives each decoded code, on the scanner's decoder thread.
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(Result result);
}
