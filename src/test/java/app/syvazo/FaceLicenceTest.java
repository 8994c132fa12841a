/*
 * Checks that the licence gates refuse, using the engine's own service calls and no engine started
 * behind the gate. One test activates with a licence file named after the hardware id and expects
 * the licence error, its message and an empty engine slot; one expects an interrupted authorize()
 * to come back as ERR_AUTH_FAIL; one expects the app facade, the SDK initializer and the FacePass
 * layer to all refuse while face calls still return empty results. tearDown stops the engine and
 * clears a system property after each test.
 */
package app.syvazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quanetia.android.biometric.syvazo56.StandardFaceEngine;
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mcv.facepass.FacePassHandler;

/**
 * The licence checks stay in force. Activation with a licence file is
 * refused with the code's error, and starting the engine reports "not licensed" to the homes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceLicenceTest {

    @After
    public void tearDown() {
        // stopEngine also drops the facade singleton, so the next test's FaceEngine.getInstance()
        // builds a new one.
        FaceTestSupport.stopEngine();
        // Removes the property named for handle 0 and parameter 1011, the pair the tests pass to
        // setParameter, so nothing stored under that key reaches the next test.
        System.clearProperty("ZKSyvaZo.0.1011");
    }

    @Test
    public void activationWithLicenceFileIsRefused() throws Exception {
        // The 64-byte buffer receives the id and len[0] its byte count, so only the first len[0]
        // bytes are decoded.
        byte[] id = new byte[64];
        int[] len = new int[1];
        assertEquals(0, ZKSyvaZoService.getHardwareId(id, len));
        String deviceId = new String(id, 0, len[0], StandardCharsets.UTF_8);
        assertTrue(deviceId.length() > 0);
        // A second call must give the same id, since the licence file name below is built from it.
        assertEquals(0, ZKSyvaZoService.getHardwareId(id, len));
        assertEquals(deviceId, new String(id, 0, len[0], StandardCharsets.UTF_8)); // stable
        // The fingerprint call reuses len, overwriting the id length read above.
        byte[] fp = new byte[4096];
        assertEquals(0, ZKSyvaZoService.getDeviceFingerprint(fp, len));
        assertTrue(len[0] > 0);

        // The licence file is placed in the app's files directory as <device id>.lic.
        File lic = new File(RuntimeEnvironment.getApplication().getFilesDir(), deviceId + ".lic");
        Files.write(lic.toPath(), "LICENSE-DATA".getBytes(StandardCharsets.UTF_8));
        byte[] path = lic.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        // Parameter 1011 takes the licence path as bytes plus its length; 0 means the path was
        // accepted, not that the licence is valid.
        assertEquals(0, ZKSyvaZoService.setParameter(0, 1011, path, path.length));

        long[] handle = new long[1];
        assertEquals(ZKSyvaZoService.ERR_AUTH_CHECK_LICENSE_FAIL, ZKSyvaZoService.init(handle));
        byte[] err = new byte[256];
        // The refusal leaves its message readable through getLastError for handle 0.
        assertEquals(0, ZKSyvaZoService.getLastError(0, err, len));
        assertEquals("Check license failed", new String(err, 0, len[0], StandardCharsets.UTF_8));
        // After the refusal every status query reports no licence and no engine is held in
        // sSyvaZo.
        assertFalse(ZKSyvaZoService.isAuthorized());
        assertFalse(ZKSyvaZoService.getChipAuthStatus());
        assertEquals(0, ZKSyvaZoService.getExpireTime());
        assertNull(ZKSyvaZoService.sSyvaZo);
    }

    @Test
    public void licenceCallInterruptedIsARefusal() throws Exception {
        File lic = new File(RuntimeEnvironment.getApplication().getFilesDir(), "device.lic");
        Files.write(lic.toPath(), "LICENSE-DATA".getBytes(StandardCharsets.UTF_8));
        byte[] path = lic.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
        assertEquals(0, ZKSyvaZoService.setParameter(0, 1011, path, path.length));
        // The interrupt flag is set before authorize() runs; the expected result is ERR_AUTH_FAIL
        // returned as a code.
        Thread.currentThread().interrupt();
        try {
            assertEquals(ZKSyvaZoService.ERR_AUTH_FAIL, ZKSyvaZoService.authorize());
        } finally {
            // Thread.interrupted() clears the flag so the runner's thread is not left interrupted
            // for later tests.
            Thread.interrupted();
        }
    }

    @Test
    public void engineStartReportsNotLicensed() {
        // initEngine returns 1 and the handle stays 0 when no licence passes.
        assertEquals(1, FaceEngine.getInstance().initEngine());
        assertEquals(0, FaceEngine.getInstance().handle);
        assertFalse(new FaceSdkInitializer().initialize(""));
        assertFalse(FaceSdkInitializer.getInstance().isAuthorized());
        // Below the ZK gate the FacePass gate refuses too.
        FacePassHandler.initSDK(RuntimeEnvironment.getApplication());
        assertFalse(FacePassHandler.isAvailable());
        // StandardFaceEngine.init refuses with -101 once FacePassHandler reports it is not
        // available.
        assertEquals(-101, new StandardFaceEngine().init(RuntimeEnvironment.getApplication()));
        // Without an engine every face call fails cleanly, so the homes run without face.
        assertEquals(0, FaceEngine.getInstance().detectFaceCount(FaceTestSupport.uniformNv21(120), 720, 1280));
        // A 256-byte all-zero template yields no match instead of an error.
        assertNull(FaceEngine.getInstance().identifyTemplate(new byte[256]));
    }
}
