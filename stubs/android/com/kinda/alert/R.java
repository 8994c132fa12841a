// Stand-in for the resource class com.kinda.alert.R of the KAlertDialog library (not served by Maven Central):
// the two library resources the app names, pointing at the app's own copies (res/values/strings_ble.xml, colors_ble.xml).
package com.kinda.alert;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int dialog_cancel = com.ixririx.qfmaster.R.string.dialog_cancel;
        public static final int dialog_ok = com.ixririx.qfmaster.R.string.dialog_ok;
    }

    public static final class color {
        public static final int red_btn_bg_pressed_color = com.ixririx.qfmaster.R.color.red_btn_bg_pressed_color;
    }
}
