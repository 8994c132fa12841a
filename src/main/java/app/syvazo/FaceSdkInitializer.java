/*
 * Sets up the face SDK. If the SDK is not yet authorized, the key is passed in as a parameter
 * first; then an engine handle is created and its database cleared. The handle is kept on this
 * lazily created singleton and is a separate field from FaceEngine's handle.
 */
package app.syvazo;

import android.util.Log;

import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

public class FaceSdkInitializer {

    public long handle;
    public static FaceSdkInitializer instance = null;
    public final String tag = FaceSdkInitializer.class.getSimpleName();

    public boolean initialize(String licenseKey) {

        int result;
        if(!ZKSyvaZoService.isAuthorized()) {

            ZKSyvaZoService.setParameter(0, 1011, licenseKey.getBytes(), licenseKey.length());

        }

        long[] hHandle = new long[1];
        result = ZKSyvaZoService.init(hHandle);
        Log.i(tag,"init ret = "+result);
        // The handle is stored and the database cleared only on a zero result.
        if(result == 0){
            handle = hHandle[0];
            ZKSyvaZoService.dbClear(handle);

            return true;
        }
        else{
            return false;
        }

    }

    public static FaceSdkInitializer getInstance() {
        if(instance == null){
            instance = new FaceSdkInitializer();

        }
        return instance;
    }

    public boolean isAuthorized(){
        return ZKSyvaZoService.isAuthorized();
    }
}
