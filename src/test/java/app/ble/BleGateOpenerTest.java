package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.wellenia.bleandroiddevelopmentkit.WelleniaBleSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.alerts.CommonUtils;

/** The BLE2 door / boom gate / lift board opener against a stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BleGateOpenerTest {
    static final String DOOR_MAC = "C4:7F:51:0A:1B:2C";
    /** flags only: the door is found by its address */
    static final byte[] ADVERTISEMENT = {2, 0x01, 0x06};

    Context context;
    final List<String> events = new ArrayList<>();
    final BleGateOpener.BleGateListener listener = new BleGateOpener.BleGateListener() {
        @Override
        public void onScanStarted() {
            events.add("scan");
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }

        @Override
        public void onConnected() {
            events.add("connected");
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BleTestSupport.radios(context, true, true);
    }

    FakeBleDevice door() {
        return new FakeBleDevice(DOOR_MAC, "BLE2 door", BleGateOpener.SERVICE_UUID, BleGateOpener.CHARACTERISTIC_UUID);
    }

    byte[] expectedCode(int operation) {
        WelleniaBleSdk sdk = new WelleniaBleSdk(context);
        sdk.setMacAddress(DOOR_MAC);
        return sdk.getParamBle2(operation, "01", CommonUtils.unlockTimer);
    }

    @Test
    public void isReadyNeedsBluetoothAndGps() {
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        BleTestSupport.radios(context, true, false);
        assertFalse(opener.isReady());
        BleTestSupport.radios(context, false, true);
        assertFalse(opener.isReady());
    }

    @Test
    public void opensTheDoorWithTheEncodedCommand() throws Exception {
        BleTestSupport.licenceStoredFor(context, DOOR_MAC);
        FakeBleDevice door = door();
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        opener.start(1);
        door.advertise(ADVERTISEMENT);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, door.writes.size());
        byte[] code = door.lastWrite();
        assertArrayEquals(expectedCode(1), code);
        assertEquals("A1 + two 8-digit halves", 9, code.length);
        assertEquals((byte) 0xA1, code[0]);
        assertEquals(List.of("scan", "connected"), events);
        assertTrue(BleGateOpener.written);

        // the 2 s scan timer must not turn the success into a failure
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(List.of("scan", "connected"), events);
    }

    @Test
    public void liftBoardChannelIsTheOperation() throws Exception {
        BleTestSupport.licenceStoredFor(context, DOOR_MAC);
        FakeBleDevice board = door();
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        opener.start(3);
        board.advertise(ADVERTISEMENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(expectedCode(3), board.lastWrite());
        assertFalse(java.util.Arrays.equals(expectedCode(1), board.lastWrite()));
        assertEquals(List.of("scan", "connected"), events);
    }

    @Test
    public void theUnlockTimeSettingReachesTheCommand() throws Exception {
        BleTestSupport.licenceStoredFor(context, DOOR_MAC);
        String saved = CommonUtils.unlockTimer;
        try {
            byte[] defaultTime = expectedCode(1);
            CommonUtils.unlockTimer = "3C";
            FakeBleDevice door = door();
            BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
            assertTrue(opener.isReady());
            opener.start(1);
            door.advertise(ADVERTISEMENT);
            shadowOf(Looper.getMainLooper()).idle();
            assertArrayEquals(expectedCode(1), door.lastWrite());
            assertFalse(java.util.Arrays.equals(defaultTime, door.lastWrite()));
        } finally {
            CommonUtils.unlockTimer = saved;
        }
    }

    @Test
    public void withoutTheWelleniaLicenceNoDoorCodeIsMade() {
        FakeBleDevice door = door();
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        opener.start(1);
        door.advertise(ADVERTISEMENT);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(door.lastWrite());
        // the native stand-in refuses ("0,0"), which the SDK turns into the empty code A1 00
        assertArrayEquals(new byte[]{(byte) 0xA1, 0x00}, door.lastWrite());
    }

    @Test
    public void missingDoorFailsAfterTheScanTime() {
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        opener.start(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(List.of("scan"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("scan", "failure"), events);
    }

    @Test
    public void doorThatRefusesTheLinkFails() {
        FakeBleDevice door = door();
        door.acceptsConnection = false;
        BleGateOpener opener = new BleGateOpener(context, DOOR_MAC, listener);
        assertTrue(opener.isReady());
        opener.start(1);
        door.advertise(ADVERTISEMENT);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(door.device).simulateGattConnectionChange(133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("scan", "failure"), events);
        assertTrue(door.writes.isEmpty());
    }
}
