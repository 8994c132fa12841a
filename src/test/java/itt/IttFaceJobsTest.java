/*
 * Drives the ITT home and admin activities under Robolectric to check three face jobs: the user
 * sync that waits for the face algorithm flag, a camera preview frame that identifies an enrolled
 * user and logs an entry, and an enrolment that uploads a photo and replaces the stored template.
 * setUp prepares the device, the backend state and the face engine that each test reads, and
 * tearDown resets the static flags and stops the engine so the next test starts from the same
 * point. identify and surfaceUp are probes into the engine and into the fragments' cameras, used
 * after the activity under test is built.
 */
package itt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Camera;
import android.location.LocationManager;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity;
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.quanetia.android.graphics.ImageConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.admin2.FaceEnrolFragment;
import app.alerts.CommonUtils;
import app.checkin.result.CheckInResultFragment;
import app.checkin.result.FaceScanFragment;
import app.checkin.result.HomeFragment;
import app.itt.data.AccessStatus;
import app.itt.data.TemplateDbHelper;
import app.syvazo.FaceEngine;
import app.syvazo.FaceTestSupport;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ITT face jobs behind the licence gate. The engine starts as a passed
 * check leaves it (FaceTestSupport); FaceEngine.initEngine gives the 0 a passed check gives, and
 * the home's licence task is taken as finished (enabledFlag). User 501's template is face A's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class IttFaceJobsTest {
    /**
     * Supplies the app context, the backend whose state and posted requests the tests read, and
     * the prefs and idle helpers.
     */
    @Rule
    public KioskRule kiosk = new KioskRule();
    /**
     * Base64 (NO_WRAP) of the template the engine extracts from face A; it becomes user 501's
     * iTemplateId on the backend and is compared with what the face scan posts.
     */
    String tplA;

    @Before
    public void setUp() throws Exception {
        kiosk.device(KioskRule.ITT);
        // Stores setting id 401 in the ITTSession prefs before any activity is built.
        kiosk.app.getSharedPreferences("ITTSession", Context.MODE_PRIVATE).edit().putString("qfSettingID", "401").apply();
        // Bluetooth and the GPS provider are switched on in their shadows before the home starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) kiosk.app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FaceTestSupport.startEngineBehindGate(kiosk.app);
        // The singleton is replaced after the engine has started, so initEngine returns 0 without
        // running the check again; the anonymous subclass keeps every other FaceEngine method,
        // which the clear and the extraction below then use.
        FaceEngine.instance = new FaceEngine() {
            @Override
            public int initEngine() {
                return 0; // the result of a passed licence check (the engine is already up behind it)
            }
        };
        // Empties the engine's templates, so identification finds only what the sync or the test
        // adds afterwards.
        FaceEngine.getInstance().clearDatabase(0);
        tplA = Base64.encodeToString(FaceEngine.getInstance().extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA())), Base64.NO_WRAP);
        // The backend state is shared with the stub server, so the edit holds its lock; the first
        // ittUsers entry gets face A's template.
        synchronized (kiosk.backend.state()) {
            kiosk.backend.state().getAsJsonArray("ittUsers").get(0).getAsJsonObject().addProperty("iTemplateId", tplA);
        }
        CommonUtils.enabledFlag = true; // the home's licence task has run
        // ResultDialog is a singleton, so its showing flag is cleared to keep a dialog state from
        // an earlier test out of this one.
        ResultDialog.getInstance().setShowing(false);
    }

    @After
    public void tearDown() {
        // The static flags outlive the test and are reset here; stopping the engine undoes
        // startEngineBehindGate from setUp.
        CommonUtils.enabledFlag = false;
        CommonUtils.faceAlgoReady = false;
        FaceTestSupport.stopEngine();
    }


    /**
     * Fires surfaceCreated on each callback of the view's fake surface holder, as a real surface
     * would, then reads the fragment's private camera field by reflection so the test can push
     * preview frames into it; getDeclaredField throws if the fragment class has no field named
     * camera, and the result is null if the callbacks did not open one.
     */
    static Camera surfaceUp(Fragment f, int id) throws Exception {
        SurfaceView view = f.getView().findViewById(id);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(view.getHolder());
        java.lang.reflect.Field c = f.getClass().getDeclaredField("camera");
        c.setAccessible(true);
        return (Camera) c.get(f);
    }

    /**
     * Runs a face through the engine as the app would: detect on an NV21 frame of W by H, extract
     * a template from the first face context, identify it. Returns -1 unless exactly one face is
     * found, 0 when no template matches, else personId as an int; after the sync, face A gives
     * 501.
     */
    static int identify(int[] face) {
        FaceEngine e = FaceEngine.getInstance();
        if (e.detectFaceCount(FaceTestSupport.nv21(face), FaceTestSupport.W, FaceTestSupport.H) != 1) return -1;
        app.syvazo.IdentifyResult r = e.identifyTemplate(e.extractTemplate(e.getFaceContexts(1)[0]));
        return r == null ? 0 : Integer.parseInt(r.personId);
    }

    /**
     * Builds and sets up the home, then idles up to 10000 ms until the fragment container holds
     * HomeFragment.
     */
    private ITTHomeActivity home() {
        ITTHomeActivity home = Robolectric.buildActivity(ITTHomeActivity.class).setup().get();
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment, 10000);
        return home;
    }

    @Test
    public void syncLoopRetriesUntilFaceReadyThenFillsEngine() {
        ITTHomeActivity home = home();
        // With faceAlgoReady still false the home has posted no getUsersQF request yet.
        assertTrue(kiosk.backend.posted("getUsersQF").isEmpty());
        CommonUtils.faceAlgoReady = true;
        // Five seconds of main looper time let the sync loop retry with the flag now set.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // pendingSync is read with a default of true, so the wait ends only once the prefs hold
        // false.
        KioskRule.idleUntil(() -> !kiosk.prefs().getBoolean("pendingSync", true), 10000);
        assertEquals(1, kiosk.backend.posted("getUsersQF").size());
        // Face A maps to 501 through the synced template; face B is one face with no match, so it
        // gives 0 rather than -1.
        assertEquals(501, identify(FaceTestSupport.faceA()));
        assertEquals(0, identify(FaceTestSupport.faceB()));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ivSync).getVisibility());
    }

    @Test
    public void cameraFrameOfEnrolledUserLogsEntryAndShowsResult() throws Exception {
        // The flag is set before the home starts, so the sync does not wait on it.
        CommonUtils.faceAlgoReady = true;
        ITTHomeActivity home = home();
        // The sync must finish first so the engine holds 501 before the frame arrives.
        KioskRule.idleUntil(() -> !kiosk.prefs().getBoolean("pendingSync", true), 10000);
        home.findViewById(R.id.btn_scan_face).performClick();
        KioskRule.idle(300);
        Fragment face = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue("face screen, got " + face, face instanceof FaceScanFragment);
        // One preview frame of face A on svCamera is enough to reach the check-in result.
        shadowOf(surfaceUp(face, R.id.svCamera)).invokePreviewCallback(FaceTestSupport.cameraFrame(FaceTestSupport.faceA()));
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment, 10000);
        // The template posted for the matched face equals tplA from setUp.
        assertEquals(tplA, kiosk.backend.posted("getUserFaceQF").get(0).getAsJsonObject("query").get("iTemplateId").getAsString());
        assertEquals("501", kiosk.backend.posted("addUserEntryLogQF").get(0).getAsJsonObject("query").get("iUserId").getAsString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CheckInResultFragment);
    }


    @Test
    @Config(shadows = FaceTestSupport.PhotoCamera.class)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the photo is a real JPEG
    public void enrolCapturesChecksUploadsAndUpdatesDbAndEngine() throws Exception {
        // Registers the media provider and routes writes for image 1 of external media into the
        // provider's file, so the saved photo lands where the provider can report its path.
        FaceTestSupport.Media media = Robolectric.setupContentProvider(FaceTestSupport.Media.class, "media");
        java.io.File photo = media.file();
        shadowOf(kiosk.app.getContentResolver()).registerOutputStreamSupplier(android.net.Uri.withAppendedPath(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> {
                    try { return new java.io.FileOutputStream(photo); } catch (java.io.IOException e) { throw new RuntimeException(e); } });
        // the photo of face B as the front camera takes it (the screen turns it 90 degrees and mirrors it)
        android.graphics.Matrix m = new android.graphics.Matrix(), inv = new android.graphics.Matrix();
        // postRotate after preScale gives a matrix that mirrors first and then turns 90 degrees;
        // face B is drawn with its inverse, so the app's turn and mirror bring it back upright.
        m.postRotate(90);
        m.preScale(-1f, 1f);
        m.invert(inv);
        android.graphics.Bitmap b = FaceTestSupport.bitmap(FaceTestSupport.faceB());
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), inv, true).compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, jpeg);
        FaceTestSupport.PhotoCamera.jpeg = jpeg.toByteArray();
        // user 501 synced with face A, now re-enrolled with face B
        TemplateDbHelper db = new TemplateDbHelper(kiosk.app);
        // The local db holds 501 with an empty template while the engine holds face A as 501.
        db.saveUserTemplate(new AccessStatus.AccessUser(new org.json.JSONObject("{iUserId:'501',sUserName:'Ivan Itt',iProfileId:'601',iTemplateId:''}")));
        FaceEngine.getInstance().addTemplate(501, Base64.decode(tplA, Base64.NO_WRAP));
        ITTAdminActivity admin = Robolectric.buildActivity(ITTAdminActivity.class).setup().get();
        // Opens enrolment for user 501 with profile 601 in the admin activity's container, with a
        // back stack entry.
        FaceEnrolFragment enrol = new FaceEnrolFragment("Ivan Itt", "501", "601", false, true);
        admin.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, enrol).addToBackStack(null).commit();
        KioskRule.idle(300);
        Camera camera = surfaceUp(enrol, R.id.sv_camera);
        byte[] frameB = FaceTestSupport.cameraFrame(FaceTestSupport.faceB());
        shadowOf(camera).invokePreviewCallback(frameB);
        // detectedface above 0 in the prefs shows that the preview frame was handled with a face
        // in it.
        KioskRule.idleUntil(() -> kiosk.prefs().getInt("detectedface", 0) > 0, 5000);
        Thread.sleep(500); // the detect thread finishes that frame
        enrol.takePhotoButton.performClick();
        // A second frame of face B is pushed after the click.
        shadowOf(camera).invokePreviewCallback(frameB);
        KioskRule.idle(1000);
        KioskRule.idleUntil(() -> enrol.submitButton.getVisibility() == View.VISIBLE, 10000);
        // the media store gives no path for the saved photo: the enrolment fails and the screen takes touches again
        media.dataColumn = "title";
        enrol.submitButton.performClick();
        KioskRule.idle(300);
        // No upload was posted and FLAG_NOT_TOUCHABLE is cleared from the admin window.
        assertEquals(0, kiosk.backend.posted("s3:PUT").size());
        assertEquals(0, admin.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // With _data the provider returns the file path again, so the second submit goes through.
        media.dataColumn = "_data";
        enrol.submitButton.performClick();
        // Waits up to 20000 ms both for the credential update and for the engine to map face B to
        // 501.
        KioskRule.idleUntil(() -> kiosk.backend.posted("updtUserFaceCredential").size() > 0 && identify(FaceTestSupport.faceB()) == 501, 20000);
        assertEquals(1, kiosk.backend.posted("s3:PUT").size());
        JsonObject q = kiosk.backend.posted("updtUserFaceCredential").get(0).getAsJsonObject("query");
        assertEquals("601", q.get("iProfileId").getAsString());
        // sTemplateUrl ends with the photo's file name, and the template sent to the backend
        // equals the first template the db returns for 0.
        assertTrue(q.get("sTemplateUrl").getAsString().endsWith(enrol.photoFileName));
        assertEquals(q.get("iTemplateId").getAsString(), ((com.ixririx.qfmaster.utils.object.Template) db.getTemplates(0).get(0)).getTemplate());
        assertEquals(501, identify(FaceTestSupport.faceB()));
        // Face A no longer matches, since its template for 501 was replaced by face B's in the
        // engine.
        assertEquals(0, identify(FaceTestSupport.faceA()));
    }
}
