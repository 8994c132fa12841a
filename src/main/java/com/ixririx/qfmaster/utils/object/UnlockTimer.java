/*
 * Pairs a hex string with its display text. Neither value is checked or converted here.
 */
package com.ixririx.qfmaster.utils.object;

import java.io.Serializable;

public class UnlockTimer implements Serializable {
    public final String TAG = UnlockTimer.class.getSimpleName();
    public String hexaValue , textValue;

    /**
     * Both values are stored exactly as passed; null is accepted.
     */
    public UnlockTimer(String hexaValue, String textValue) {
        this.hexaValue = hexaValue;
        this.textValue = textValue;
    }

    public String getHexaValue() {
        return hexaValue;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setHexaValue(String hexaValue) {
        this.hexaValue = hexaValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }
}
