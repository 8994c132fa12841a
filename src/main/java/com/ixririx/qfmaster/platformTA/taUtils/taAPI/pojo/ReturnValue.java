/*
 * Generic server reply: an Integer code that is null when absent, a message, and two untyped
 * payloads. Because returnValue and returnValue2 are declared as Object, Gson fills them with its
 * own generic maps, lists, strings or Double numbers, so callers must cast or convert them.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReturnValue {
    @Expose
    @SerializedName("code")
    public Integer code;
    @Expose
    @SerializedName("returnValue2")
    public Object returnValue2;
    @Expose
    @SerializedName("returnValue")
    public Object returnValue;
    @Expose
    @SerializedName("message")
    public String message;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    /**
     * Read-only here: the class has no setter for returnValue2.
     */
    public Object getReturnValue2() {
        return returnValue2;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }
}
