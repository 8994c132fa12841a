/*
 * Serializable holder of public anti-passback fields, filled and read directly by callers.
 */
package com.ixririx.qfmaster.utils.object;

import java.io.Serializable;

public class AntiPassbackData implements Serializable {
    public boolean isError , isAntipassback ;
    public int antipassbackAutoNo , antipassbackMinutes, antipassbackMode;
    public String antipassbackModeReset ;
}
