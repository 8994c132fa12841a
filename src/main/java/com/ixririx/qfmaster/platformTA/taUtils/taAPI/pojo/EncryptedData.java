/*
 * Wraps one encrypted string for JSON exchange; because of @SerializedName, the capitalized Java
 * field EncryptedData is written and read under the key encryptedData.
 */
package com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EncryptedData {
    @Expose
    @SerializedName("encryptedData")
    public String EncryptedData;

    public EncryptedData (String EncryptedData){
        this.EncryptedData = EncryptedData;
    }

    public String getEncryptedData (){
        return EncryptedData;
    }
    public void setEncryptedData (String EncryptedData){
        this.EncryptedData = EncryptedData;
    }
}
