package access;

import android.content.Intent;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog;
import com.ixririx.qfmaster.platformAccess.home._face_HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import app.privavel.landing.HomeFragment;
import app.privavel.landing.ScanResultCallback;
import app.privavel.landing.ScannerFragment;
import support.KioskRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * QR scan -> user lookup -> result popup -> server permission check -> transaction,
 * anti-passback, unknown code, offline queue and the door-deactivated broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AccessResultTest {

    @Rule
    public KioskRule kiosk = new KioskRule();

    private _face_HomeActivity home;
    private ScannerFragment scanner;

    @Before
    public void setUp() {
        AccessTestSupport.grantAll(kiosk.app);
        ShadowLog.stream = System.out;
        ResultDialog.isProcessing = false;
        ResultDialog.getInstance().setShowing(false);
        home = AccessTestSupport.startSyncedHome(kiosk);
        // licenseType 2 (QR only): the home shows the QR scanner as its child.
        scanner = (ScannerFragment) AccessTestSupport.homeFragment(home).getChildFragmentManager().findFragmentByTag("scanner");
        assertNotNull(scanner);
    }

    private void scan(String code) {
        ResultDialog.getInstance().popupShown = false;
        new ScanResultCallback(scanner).onDecoded(new Result(code, null, null, BarcodeFormat.QR_CODE));
        AccessTestSupport.idleUntil("result popup", () -> ResultDialog.getInstance().popupShown
                && ResultDialog.getInstance().alertDialog != null && ResultDialog.getInstance().alertDialog.isShowing(), 30000);
    }

    private void waitPopupClosed() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(7000, java.util.concurrent.TimeUnit.MILLISECONDS);
        AccessTestSupport.idleUntil("popup closed", () -> !ResultDialog.getInstance().isShowing(), 30000);
    }

    @Test
    public void grantedThenAntiPassbackThenUnknownCode() {
        scan("QR-ALICE");
        List<JsonObject> checks = kiosk.backend.posted("checkPermission");
        assertEquals(1, checks.size());
        TextView result = ResultDialog.getInstance().alertDialog.findViewById(R.id.tv_access_result);
        assertEquals(home.getString(R.string.label_accessgranted), result.getText().toString());
        assertTrue(ResultDialog.getInstance().isShowing());
        AccessTestSupport.idleUntil("transaction posted", () -> kiosk.backend.posted("postTransaction").size() == 1, 30000);
        waitPopupClosed();
        assertFalse(ResultDialog.getInstance().isShowing());

        // Door 101 has anti-passback: the same user through the same door again -> "2".
        scan("QR-ALICE");
        result = ResultDialog.getInstance().alertDialog.findViewById(R.id.tv_access_result);
        assertEquals(home.getString(R.string.label_antipassback_access), result.getText().toString());
        assertNotNull(ResultDialog.getInstance().antiPassbackData);
        waitPopupClosed();

        // A code nobody has: invalid-code popup, no permission request.
        scan("QR-NOBODY");
        result = ResultDialog.getInstance().alertDialog.findViewById(R.id.tv_access_result);
        assertEquals(home.getString(R.string.desc_result_invalid_access), result.getText().toString());
        assertEquals(2, kiosk.backend.posted("checkPermission").size());
        waitPopupClosed();
    }

    @Test
    public void serverFailureQueuesTransaction() {
        kiosk.backend.fail("postTransaction", 500);
        scan("QR-ALICE");
        AccessTestSupport.idleUntil("queued", () -> kiosk.prefs().getString("localTransaction", "").contains("\"UID\":1"), 30000);
        String queue = kiosk.prefs().getString("localTransaction", "");
        assertTrue(queue, queue.contains("\"UID\":1"));
        waitPopupClosed();
    }

    @Test
    public void offlineDoorDecidesLocallyAndQueues() {
        AccessTestSupport.online(kiosk.app, false);
        scan("QR-ALICE");
        assertEquals(0, kiosk.backend.posted("checkPermission").size());
        TextView result = ResultDialog.getInstance().alertDialog.findViewById(R.id.tv_access_result);
        // Door 101 allows offline access and Alice's group may pass at any time.
        assertEquals(home.getString(R.string.label_accessgranted), result.getText().toString());
        String queue = kiosk.prefs().getString("localTransaction", "");
        assertTrue(queue, queue.contains("\"Status\":\"1\""));
        waitPopupClosed();
    }

    @Test
    public void doorDeactivatedBroadcastShowsMessageAndSyncs() {
        int syncs = kiosk.backend.posted("syncData").size();
        HomeFragment f = AccessTestSupport.homeFragment(home);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("com.ixririx.qfmaster.RECEIVER_DOOR_DEACTIVATED"));
        KioskRule.idle(200);
        assertEquals(home.getString(R.string.label_deavtivated), f.errorTitleText.getText().toString());
        AccessTestSupport.idleUntil("resync", () -> kiosk.backend.posted("syncData").size() > syncs, 30000);
    }
}
