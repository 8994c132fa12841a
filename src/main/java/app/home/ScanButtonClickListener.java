/*
 * Click listener that forwards each tap to startScanner() on the HorusScannerFragment it was built
 * with.
 */
package app.home;

import android.view.View;

public class ScanButtonClickListener implements View.OnClickListener{
        public final HorusScannerFragment fragment;
        public ScanButtonClickListener(HorusScannerFragment fragment) {
        this.fragment = fragment;
       }

       @Override
        public void onClick(View view) {
        fragment.startScanner();
        }
}
