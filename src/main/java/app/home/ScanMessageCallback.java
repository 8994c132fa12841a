package app.home;

import d.b.a.a.d_2;
import d.e.d.n;

import java.util.Objects;

public class ScanMessageCallback implements d_2{
    public final HorusScannerFragment fragment;

    public ScanMessageCallback(HorusScannerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Results are handed to the UI thread. Any that arrive while requestInProgress is true are
     * dropped, so one request is sent at a time.
     */
    @Override
    public void a(final n result) {
        Objects.requireNonNull(fragment.h()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!fragment.requestInProgress) {
                    fragment.homeActivity.restartIdleTimer();
                    fragment.submitScan(result.a);
                }
            }
        });
    }

}
