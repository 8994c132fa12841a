/*
 * Robolectric tests that drive the TA kiosk's face screens with synthetic camera frames:
 * recognition on the home, face enrolment in the admin, and face login to the admin menu.
 * KioskRule starts the stub backend first; setUp then switches the device to the TA id, stores a
 * login key, starts the face engine through FaceTestSupport, empties the engine and enrols face A
 * under uid 1. Each test opens a screen's camera by raising its preview surface, hands frames to
 * the camera's preview callback, and runs the main looper until the stub records the expected
 * request. The FaceEngine singleton and the static ResultDialog.isDialogOpened flag are shared
 * across tests, which is why setUp and tearDown reset them.
 */
package ta;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.admin.TAAdminActivity;
import com.ixririx.qfmaster.platformTA.home.TAHomeActivity;
import com.ixririx.qfmaster.platformTA.taUtils.ResultDialog;
import com.ixririx.qfmaster.utils.object.DatabaseHelper;
import com.ixririx.qfmaster.utils.object.User;
import com.quanetia.android.graphics.ImageConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import admin.login.AdminLoginFragment;
import admin.login.AdminMenuFragment;
import admin.login.EnrollFaceFragment;
import admin.login.UserListFragment;
import app.admin.menu.AdminFaceFragment;
import app.home.face.HomeFaceFragment;
import app.syvazo.FaceEngine;
import app.syvazo.FaceTestSupport;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * TA face jobs behind the licence gate: the engine starts as a passed check
 * leaves it (FaceTestSupport); camera frames of face A / B go in through the screens' own camera
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TAFaceJobsTest {
    @Rule
    public KioskRule kiosk = new KioskRule();
    /**
     * The app's DatabaseHelper, fetched in setUp once the engine is up; tests insert users into it
     * and check its template rows.
     */
    DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Replaces the rule's ACCESS id so the app reads the TA device's mobile id.
        kiosk.device(KioskRule.TA);
        // A stored loginKey makes the home treat the device as registered; without one it opens
        // admin registration, as TAKioskTest shows.
        kiosk.prefs().edit().putString("loginKey", "LK-TA-1000000001").putString("mobileid", KioskRule.TA).apply();
        // The flag is static and survives from earlier tests in the same JVM, so each test starts
        // with it cleared.
        ResultDialog.isDialogOpened = false;
        FaceTestSupport.startEngineBehindGate(kiosk.app);
        // Empties the engine's templates before face A is enrolled, so only that template can
        // match.
        FaceEngine.getInstance().clearDatabase(0);
        // Face A is enrolled for uid 1 (Alice, admin).
        assertTrue(FaceEngine.getInstance().addTemplate(1, FaceEngine.getInstance().extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));
        db = DatabaseHelper.getInstance(kiosk.app);
        // the result sound plays for 300 ms
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("android.resource://"
                + kiosk.app.getPackageName() + "/" + R.raw.verified), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Stopping the engine lets the next test's startEngineBehindGate begin from a stopped engine.
     */
    @After
    public void tearDown() {
        FaceTestSupport.stopEngine();
    }


    /** The preview surface comes up, so the screen opens its camera. */
    static void surfaceUp(SurfaceView view) {
        // The shadow SurfaceView's fake holder keeps the callbacks the screen registered; calling
        // surfaceCreated on each plays the surface coming up, which is the moment the screen opens
        // its camera.
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
    }

    @Test
    public void cameraFrameOfEnrolledUserPostsClockIn() {
        // setup() carries the activity through create, start and resume.
        TAHomeActivity home = Robolectric.buildActivity(TAHomeActivity.class).setup().get();
        // Waits until some fragment fills the camera container; the stub refuses the licence, so
        // at this point it is the licence landing.
        KioskRule.idleUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container_camera) != null, 15000);
        // TAHomeActivity's licensed branch: the face screen under tag "TAHomeFragment".
        HomeFaceFragment face = new HomeFaceFragment();
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container_camera, face, "TAHomeFragment").commitNow();
        // Waits until the stub has been asked for templates and the face screen has finished
        // syncing; enrolling face A before this would be overwritten by the sync.
        KioskRule.idleUntil(() -> kiosk.backend.posted("getTemplates").size() > 0 && !face.syncing, 15000);
        // Written once the sync has finished; faceframe on is what makes the face frame drawn
        // below appear.
        kiosk.prefs().edit().putInt("workcodeoption", 0).putBoolean("faceframe", true).apply();
        // the sync replaced uid 1's engine template with the server's; enrol face A again
        assertTrue(FaceEngine.getInstance().addTemplate(1, FaceEngine.getInstance().extractFromBitmap(FaceTestSupport.bitmap(FaceTestSupport.faceA()))));
        // the licensed home shows the settings gear the licence landing hid; it opens the admin.
        android.view.View gear = home.findViewById(R.id.btnSettings);
        assertEquals(android.view.View.VISIBLE, gear.getVisibility());
        gear.performClick();
        // getNextStartedActivity takes the intent Robolectric recorded for the gear's click; no
        // admin activity actually runs.
        assertEquals(TAAdminActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        surfaceUp(face.cameraView);
        // surfaceUp must have opened the camera, or the preview callback below would have no
        // camera to run on.
        assertTrue(face.camera != null);
        // The camera reports the face: its frame is drawn on the preview.
        Camera.Face reported = new Camera.Face();
        // Camera.Face rectangles use coordinates from -1000 to 1000 on each axis, so -300..300 is
        // a centred box 60% of the preview's width and height.
        reported.rect = new android.graphics.Rect(-300, -300, 300, 300);
        ((Camera.FaceDetectionListener) org.robolectric.util.ReflectionHelpers.getField(face.camera, "mFaceListener"))
                .onFaceDetection(new Camera.Face[]{reported}, face.camera);
        // Drawing onto a 720x1280 canvas runs the frame view's draw; the next line checks that it
        // kept the one reported face.
        face.faceFrame.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(720, 1280, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals(1, face.faceFrame.faces.length);
        Shadows.shadowOf(face.camera).invokePreviewCallback(FaceTestSupport.cameraFrame(FaceTestSupport.faceA()));
        // Recognition, the transaction post and the stub's reply run off the main thread, so the
        // test idles until the stub logs the request.
        KioskRule.idleUntil(() -> kiosk.backend.posted("postTransaction").size() > 0, 10000);
        String tx = kiosk.backend.posted("postTransaction").get(0).toString();
        // The body is the assertion's message, so a failure prints what was actually sent.
        assertTrue(tx, tx.contains("\"UID\":1") && tx.contains("\"Status\":\"6\""));
        assertTrue(ResultDialog.getInstance().dialog.isShowing());
    }



    /**
     * FaceTestSupport.PhotoCamera is installed as the camera shadow and returns the bytes the test
     * puts in its static jpeg field; NATIVE graphics makes JPEG compression and decoding real.
     */
    @Test
    @Config(shadows = FaceTestSupport.PhotoCamera.class)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the photo is a real JPEG
    public void enrolFaceUploadsPhotoAndEnrols() {
        // Registers FaceTestSupport.Media under the "media" authority, the one MediaStore URIs
        // use, so the saved photo lands in that provider.
        FaceTestSupport.Media media = Robolectric.setupContentProvider(FaceTestSupport.Media.class, "media");
        // Writes to item 1 of external images go to the provider's file; the supplier cannot throw
        // a checked exception, so a missing file becomes an AssertionError.
        Shadows.shadowOf(kiosk.app.getContentResolver()).registerOutputStreamSupplier(android.net.Uri.withAppendedPath(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), () -> {
            try {
                return new java.io.FileOutputStream(media.file());
            } catch (java.io.FileNotFoundException x) {
                throw new AssertionError(x);
            }
        });
        // the picture as the front camera takes it (the screen turns it 90 degrees and mirrors it)
        android.graphics.Matrix m = new android.graphics.Matrix(), inv = new android.graphics.Matrix();
        // m turns a point 90 degrees after mirroring it, because preScale applies before what is
        // already in the matrix; inv undoes both, so when the screen mirrors and turns the photo
        // it gets face A upright again.
        m.postRotate(90);
        m.preScale(-1f, 1f);
        m.invert(inv);
        // Emptied again so face A matches no enrolled user and the duplicate check finds nobody.
        FaceEngine.getInstance().clearDatabase(0);
        android.graphics.Bitmap a = FaceTestSupport.bitmap(FaceTestSupport.faceA());
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // Face A is taken back to the camera's orientation, then compressed at full JPEG quality
        // into the photo the camera returns.
        android.graphics.Bitmap.createBitmap(a, 0, 0, a.getWidth(), a.getHeight(), inv, true).compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, jpeg);
        FaceTestSupport.PhotoCamera.jpeg = jpeg.toByteArray();
        // A local user row put in before the admin opens.
        db.insertUser(db.getWritableDatabase(), new User(1001, "Alice Tan", "F", 1, 1, 1));
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        // Lets the admin place its login fragment before the test reads it.
        KioskRule.idle(300);
        AdminLoginFragment login = (AdminLoginFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        login.usernameInput.setText("admin@example.com");
        login.passwordInput.setText("admin123");
        login.loginButton.performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment, 15000);
        admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.btn_user).performClick();
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof UserListFragment
                && ((UserListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).users.size() > 0, 15000);
        UserListFragment users = (UserListFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Each row whose UID is 1 is clicked through the listener with no view, which opens
        // enrolment for that user.
        for (int i = 0; i < users.users.size(); i++) {
            if (users.users.get(i).getUID() == 1) users.onItemClick(null, i, users.users);
        }
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EnrollFaceFragment, 5000);
        EnrollFaceFragment enrol = (EnrollFaceFragment) admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        surfaceUp(enrol.cameraView);
        byte[] frame = FaceTestSupport.cameraFrame(FaceTestSupport.faceA());
        Shadows.shadowOf(enrol.camera).invokePreviewCallback(frame);
        // The first frame only needs to be detected; the screen stores a positive detectedface
        // count once it sees a face.
        KioskRule.idleUntil(() -> kiosk.prefs().getInt("detectedface", 0) > 0, 5000);
        KioskRule.idle(500);
        // After the capture button, a second frame is fed before the enrolment details appear.
        enrol.takePictureButton.performClick();
        Shadows.shadowOf(enrol.camera).invokePreviewCallback(frame);
        KioskRule.idleUntil(() -> !enrol.enrollDetailsList.isEmpty(), 10000);
        assertFalse(enrol.enrollDetailsList.isEmpty());
        // the duplicate check found nobody -> photo to S3, enrollFace, DB and engine updated
        enrol.submitButton.performClick();
        // Waits up to 20 seconds for both the enrollFace request and the local template row, since
        // the photo upload comes before them.
        KioskRule.idleUntil(() -> kiosk.backend.posted("enrollFace").size() > 0 && db.isTemplateExist(db.getWritableDatabase(), 1), 20000);
        // The stub logs S3 uploads under the name "s3:PUT".
        assertTrue(kiosk.backend.posted("s3:PUT").size() > 0);
        assertTrue(kiosk.backend.posted("enrollFace").get(0).toString().contains(enrol.photoFileName));
        assertTrue(db.isTemplateExist(db.getWritableDatabase(), 1));
        FaceEngine e = FaceEngine.getInstance();
        // One face is found in face A's NV21 frame of W by H pixels.
        assertEquals(1, e.detectFaceCount(FaceTestSupport.nv21(FaceTestSupport.faceA()), FaceTestSupport.W, FaceTestSupport.H));
        // The template extracted from uid 1's first stored face context must identify as person
        // "1", so the engine now holds face A under that uid.
        assertEquals("1", e.identifyTemplate(e.extractTemplate(e.getFaceContexts(1)[0])).personId);
    }

    @Test
    public void faceAdminLoginOpensMenu() {
        // Sets up uid 1 as an admin with an email and a stored template, and turns on face
        // activation, so the admin login offers face login.
        db.insertUser(db.getWritableDatabase(), new User(1001, "Alice Tan", "F", 1, 1, 1));
        db.updateEmail(db.getWritableDatabase(), "admin@example.com", 1);
        db.updateIsAdmin(db.getWritableDatabase(), true, 1);
        db.updateTemplate(db.getWritableDatabase(), "QQ==", 1);
        kiosk.prefs().edit().putBoolean("isFaceActivate", true).apply();
        TAAdminActivity admin = Robolectric.buildActivity(TAAdminActivity.class).setup().get();
        KioskRule.idle(300);
        Fragment login = admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The login fragment holds the face dialog as a child fragment under the tag
        // "adminloginface".
        AdminFaceFragment dialog = (AdminFaceFragment) login.getChildFragmentManager().findFragmentByTag("adminloginface");
        surfaceUp(dialog.cameraView);
        Shadows.shadowOf(dialog.camera).invokePreviewCallback(FaceTestSupport.cameraFrame(FaceTestSupport.faceA()));
        KioskRule.idleUntil(() -> admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment, 15000);
        // The loginTa request must report a face scan, not a password login.
        String req = kiosk.backend.posted("loginTa").get(0).toString();
        assertTrue(req, req.contains("\"IsFaceScan\":true"));
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AdminMenuFragment);
    }
}
