/*
 * Runs face recognition at the door and admin login by face against a real face engine and
 * kiosk.backend. setUp turns on face mode (licenseType 1) and starts a synced home; its callback
 * starts the engine behind the licence gate, extracts face A's template from a bitmap, stores it
 * on the server's first user and sets faceSDKResult to 0. setUp then waits until the engine's
 * database holds that one template and checks face activation is on. Each test feeds a camera
 * frame of face A to a preview callback and waits for the posted requests and screens that follow;
 * tearDown stops the engine.
 */
package access;

import android.util.Base64;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformAccess.admin._face_AdminActivity;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;
import com.quanetia.android.graphics.ImageConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.admin.menu.AdminFaceFragment;
import app.admin.menu.AdminMenuFragment;
import app.syvazo.FaceEngine;
import app.syvazo.FaceTestSupport;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Face recognition at the door and admin login by face,
 * behind the licence gate: the licence refuses, the landing screen shows, and the test then leaves
 * what a passed check leaves (engine started, faceSDKResult 0) before the app's own skip path.
 * Alice (uid 1, admin) gets face A's template on the server, licenseType 1 (face mode).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessFaceJobsTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    private _face_HomeActivity home;

    @Before
    public void setUp() {
        AccessTestSupport.grantAll(kiosk.app);
        // ResultDialog's flag and singleton are static, so they are reset here to keep one test's
        // popup from carrying into the next.
        ResultDialog.isProcessing = false;
        ResultDialog.getInstance().setShowing(false);
        // licenseType 1 puts the kiosk in face mode before the home starts.
        kiosk.prefs().edit().putInt("licenseType", 1).apply();
        home = AccessTestSupport.startSyncedHome(kiosk, () -> {
            try {
                FaceTestSupport.startEngineBehindGate(kiosk.app);
            } catch (Exception e) {
                // The engine start can throw a checked exception; it is rethrown as AssertionError
                // so a failed start fails the test.
                throw new AssertionError(e);
            }
            // The template comes from the same engine that will later match camera frames;
            // Base64.NO_WRAP keeps it on one line for JSON.
            String tpl = Base64.encodeToString(FaceEngine.getInstance().extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA())), Base64.NO_WRAP);
            synchronized (kiosk.backend.state()) {
                JsonObject st = kiosk.backend.state();
                st.getAsJsonObject("devices").getAsJsonObject(KioskRule.ACCESS).addProperty("licenseType", 1);
                // The template goes on the first user of the server's list, so the next sync loads
                // it into the engine.
                st.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("template", tpl);
            }
            kiosk.prefs().edit().putInt("faceSDKResult", 0).apply();
        });
        AccessTestSupport.idleUntil("template loaded", () -> {
            int[] n = new int[1];
            // dbCount(0, n) writes the template count into n[0]; exactly one means the synced
            // user's face is loaded.
            com.quanetia.android.biometric.syvazo56.ZKSyvaZoService.dbCount(0, n);
            return n[0] == 1;
        }, 60000);
        // A passed gate leaves face activation on in prefs.
        assertTrue(kiosk.prefs().getBoolean("isFaceActivate", false));
    }

    @After
    public void tearDown() {
        // Stops the engine started in setUp so each test starts its own.
        FaceTestSupport.stopEngine();
    }


    @Test
    public void faceAtTheDoorIsGrantedAndPosted() {
        app.privavel.landing.HomeFragment f = AccessTestSupport.homeFragment(home);
        // FramePreviewCallback is an inner class, hence f.new; the camera argument is null since
        // only the frame bytes are passed on.
        f.new FramePreviewCallback().onPreviewFrame(FaceTestSupport.cameraFrame(FaceTestSupport.faceA()), null);
        AccessTestSupport.idleUntil("result popup", () -> ResultDialog.getInstance().alertDialog != null
                && ResultDialog.getInstance().alertDialog.isShowing(), 30000);
        // Exactly one transaction is posted for the one frame.
        AccessTestSupport.idleUntil("transaction posted", () -> kiosk.backend.posted("postTransaction").size() == 1, 30000);
        // The face match is preceded by exactly one permission check.
        assertEquals(1, kiosk.backend.posted("checkPermission").size());
        TextView result = ResultDialog.getInstance().alertDialog.findViewById(R.id.tv_access_result);
        assertEquals(home.getString(R.string.label_accessgranted), result.getText().toString());
    }

    @Test
    public void adminLoginByFace() {
        // Alice (isAdmin, face enrolled) also has an admin account on the server.
        synchronized (kiosk.backend.state()) {
            // An admin account with the same name lets the matched face log in as admin.
            JsonObject account = new JsonObject();
            account.addProperty("username", "alice@example.com");
            account.addProperty("companyID", 1);
            kiosk.backend.state().getAsJsonArray("admins").add(account);
        }
        _face_AdminActivity admin = Robolectric.buildActivity(_face_AdminActivity.class).setup().get();
        // The face login is a child fragment of the login page, found by its tag.
        AccessTestSupport.idleUntil("face dialog", () -> faceDialog(admin) != null, 30000);
        AdminFaceFragment face = faceDialog(admin);
        face.new PreviewFrameCallback().onPreviewFrame(FaceTestSupport.cameraFrame(FaceTestSupport.faceA()), null);
        // Same polling as a password login: up to 120 passes of 500 ms, tapping OK on any showing
        // dialog, until the menu appears.
        for (int i = 0; i < 120 && !(current(admin) instanceof AdminMenuFragment); i++) {
            KioskRule.idle(500);
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                try {
                    AccessTestSupport.clickButton(ShadowDialog.getLatestDialog(), admin.getString(R.string.ok));
                } catch (AssertionError ignored) {
                    // not the success dialog
                }
            }
        }
        assertTrue("menu after face login, got " + current(admin), current(admin) instanceof AdminMenuFragment);
        // The first loginTa request must mark the login as a face scan.
        assertTrue(kiosk.backend.posted("loginTa").get(0).toString().contains("IsFaceScan"));
    }

    private static Fragment current(_face_AdminActivity admin) {
        return admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static AdminFaceFragment faceDialog(_face_AdminActivity admin) {
        Fragment login = current(admin);
        // Null while no login page is attached or no child has that tag.
        return login == null ? null : (AdminFaceFragment) login.getChildFragmentManager().findFragmentByTag("adminloginface");
    }
}
