/*
 * Drives SmartLockOpener through whole open attempts against a FakeBleDevice, and records the
 * listener's calls in order in events. Each test builds the lock, starts the opener, and
 * advertises a crafted advertisement that carries the lock type. It waits for an "opened" or
 * "failed" event, then checks the event sequence and the exact lines the lock received. The lock
 * type decides the handshake: only BIO_LOCK sends a passkey line before the pull link in these
 * tests, and the key and open time in the pull lines differ by type.
 */
package app.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.device.DeviceType;

/**
 * The ZK smart lock opener (scan by service UUID, name match, connect by lock type,
 * passkey check, pull link, open) against a stand-in lock on Robolectric's Bluetooth shadows. The
 * stand-in lock answers the passkey line and the pull SDK stand-in's request lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartLockOpenerTest {
    static final UUID LOCK_SERVICE = UUID.fromString("00004458-0000-1000-8000-00805f9b34fb");
    static final UUID LOCK_DATA = UUID.fromString("00004459-0000-1000-8000-00805f9b34fb");
    static final String LOCK_MAC = "D1:22:33:44:55:66";
    static final String LOCK_NAME = "QF-LOCK-01";
    static final String PASSKEY = "135790";
    static final String OPERATION_PASSWORD = "246802";

    Context context;
    /**
     * A copy-on-write list, so appends from the callbacks and the reads in waitFor need no
     * locking, whichever thread the callbacks run on.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final SmartLockOpener.SmartLockListener listener = new SmartLockOpener.SmartLockListener() {
        @Override
        public void onSearchStart() {
            events.add("search");
        }

        @Override
        public void onNotReady() {
            events.add("notReady");
        }

        @Override
        public void onFailed() {
            events.add("failed");
        }

        @Override
        public void onOpened() {
            events.add("opened");
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both radio flags start on. bluetoothOffIsNotReady turns the first one off to reach the
        // not-ready path.
        BleTestSupport.radios(context, true, true);
    }

    /** Flags, the 16-bit service UUID 0x4458, the name and ZK's manufacturer data (id 23115) with the lock type. */
    static byte[] advertisement(String name, DeviceType type) {
        // Each AD structure is a length byte that counts the type byte plus the data, then the
        // type. The flags are 2,0x01,0x06. The 16-bit service list is 3,0x03 followed by 0x4458 in
        // little-endian order as 0x58,0x44. The name length is nameBytes+1, so "QF-LOCK-01" (10
        // bytes) gives 11. The manufacturer length of 7 is the type byte, the 2-byte id and 4
        // payload bytes, ending with the type code low byte first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(3); out.write(0x03); out.write(0x58); out.write(0x44);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(nameBytes.length + 1); out.write(0x09); out.write(nameBytes, 0, nameBytes.length);
        out.write(7); out.write(0xFF); out.write(23115 & 0xFF); out.write(23115 >> 8);
        out.write(3); out.write(3); out.write(type.typeCode & 0xFF); out.write(type.typeCode >> 8);
        return out.toByteArray();
    }

    FakeBleDevice lock(final String passkey) {
        FakeBleDevice lock = new FakeBleDevice(LOCK_MAC, LOCK_NAME, LOCK_SERVICE, LOCK_DATA);
        // A passkey line gets TRUE only for the exact expected passkey. Any "PULL " line gets
        // "PULL 0", and any other line gets no notification. Each reply ends in "\r\n" like the
        // written lines.
        lock.responder = line -> {
            if (line.startsWith("AT+PASSKEY=")) {
                return line.equals("AT+PASSKEY=" + passkey) ? "-PASSKEY TRUE\r\n" : "-PASSKEY FALSE\r\n";
            }
            if (line.startsWith("PULL ")) {
                return "PULL 0\r\n";
            }
            return null;
        };
        return lock;
    }

    /**
     * Form-encodes with UTF-8, which turns the "\n" between key and MAC into "%0A". The expected
     * PULL CONNECT lines are built the same way, so they equal what the opener writes.
     */
    static String encoded(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    SmartLockOpener opener() {
        // The lock always advertises as LOCK_NAME, the first name given. otherNamesAreNotOpened
        // advertises a name equal to neither name and expects no write.
        return new SmartLockOpener(context, LOCK_NAME, LOCK_NAME + "-B", PASSKEY, OPERATION_PASSWORD, listener);
    }

    @Test
    public void bioLockOpensAfterPasskeyAndPullLink() throws Exception {
        FakeBleDevice lock = lock(PASSKEY);
        SmartLockOpener opener = opener();
        assertTrue(opener.isBluetoothReady());
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.BIO_LOCK));

        // waitFor only waits for a terminal event. The next assertion checks the whole list, so an
        // extra notReady or a second terminal event would also fail.
        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "opened"), events);
        assertEquals(DeviceType.BIO_LOCK, opener.deviceType);
        assertEquals("AT+PASSKEY=" + PASSKEY, lock.lines.get(0));
        // With the colons removed, "D1:22:33:44:55:66" becomes "D12233445566". The pull link
        // carries the operation password, a newline and that MAC, URL-encoded.
        assertEquals("PULL CONNECT " + encoded(OPERATION_PASSWORD + "\n" + LOCK_MAC.replace(":", "")), lock.lines.get(1));
        // open door 1 for 5 s, no delay, no pin
        assertEquals("PULL CONTROL 1 1 0 5 0 ", lock.lines.get(2));
        // The open reply must also end the link, checked through the opener's bluetoothManager.
        assertFalse("the link is dropped once the door is open", opener.bluetoothManager.isConnected());
    }

    @Test
    public void wrongPasskeyFails() throws Exception {
        FakeBleDevice lock = lock("000000");
        SmartLockOpener opener = opener();
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.BIO_LOCK));

        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "failed"), events);
        // With a wrong passkey the lock answers "-PASSKEY FALSE". The opener writes nothing after
        // it, so the passkey line is the whole record and connecting is cleared.
        assertEquals(List.of("AT+PASSKEY=" + PASSKEY), lock.lines);
        assertFalse(opener.connecting);
    }

    @Test
    public void noLockFailsWhenTheScanEnds() {
        SmartLockOpener opener = opener();
        opener.start();
        // The scan is still running after 9 s of looper time and has ended with failed by 11 s, so
        // the opener's scan timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(List.of("search"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("search", "failed"), events);
    }

    @Test
    public void otherNamesAreNotOpened() {
        // This device has the lock's service and characteristic UUIDs but another name and
        // address. Only the name tells it apart, so a matching service alone must lead to no
        // write.
        FakeBleDevice other = new FakeBleDevice("D1:22:33:44:55:77", "SOMEONE-ELSE", LOCK_SERVICE, LOCK_DATA);
        SmartLockOpener opener = opener();
        opener.start();
        other.advertise(advertisement("SOMEONE-ELSE", DeviceType.BIO_LOCK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(List.of("search", "failed"), events);
        assertTrue(other.writes.isEmpty());
    }

    @Test
    public void bluetoothOffIsNotReady() {
        BleTestSupport.radios(context, false, true);
        opener().start();
        // With Bluetooth off, start reports search and then notReady at once, with no looper idle
        // needed.
        assertEquals(List.of("search", "notReady"), events);
    }

    @Test
    public void ma300OpensWithTheTimedCommand() throws Exception {
        FakeBleDevice lock = lock(PASSKEY);
        SmartLockOpener opener = opener();
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.MA300));

        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "opened"), events);
        // MA300: pull link with the operation password, then the open time 5 x 25
        assertEquals("PULL CONNECT " + encoded(OPERATION_PASSWORD), lock.lines.get(0));
        // No passkey line comes before the MA300 pull link. Its open-time field is 125, where the
        // other types send 5.
        assertEquals("PULL CONTROL 1 1 0 125 0 ", lock.lines.get(1));
    }

    @Test
    public void ix8OpensWithTheDefaultKey() throws Exception {
        FakeBleDevice lock = lock(PASSKEY);
        SmartLockOpener opener = opener();
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.IX8));

        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "opened"), events);
        // IX8 does not use OPERATION_PASSWORD. Its pull link carries the fixed key shown here plus
        // the MAC without colons.
        assertEquals("PULL CONNECT " + encoded("12312124234\n" + LOCK_MAC.replace(":", "")), lock.lines.get(0));
        assertEquals("PULL CONTROL 1 1 0 5 0 ", lock.lines.get(1));
    }

    @Test
    public void bioSwitchOpensThroughControlDevice() throws Exception {
        FakeBleDevice lock = lock(PASSKEY);
        SmartLockOpener opener = opener();
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.BIO_SWITCH));

        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "opened"), events);
        assertEquals("PULL CONNECT " + encoded(OPERATION_PASSWORD + "\n" + LOCK_MAC.replace(":", "")), lock.lines.get(0));
        // BIO_SWITCH sends the same pull lines as BIO_LOCK but no passkey line before them.
        assertEquals("PULL CONTROL 1 1 0 5 0 ", lock.lines.get(1));
    }

    @Test
    public void lockRefusingTheOpenFails() throws Exception {
        FakeBleDevice lock = lock(PASSKEY);
        FakeBleDevice.Responder accepting = lock.responder;
        // Wraps the accepting responder so that only "PULL CONTROL" gets the non-zero "PULL -33".
        // The passkey and pull link succeed, so the failure comes from the open reply alone.
        lock.responder = line -> line.startsWith("PULL CONTROL") ? "PULL -33\r\n" : accepting.reply(line);
        SmartLockOpener opener = opener();
        opener.start();
        lock.advertise(advertisement(LOCK_NAME, DeviceType.BIO_LOCK));

        assertTrue(BleTestSupport.waitFor(() -> events.contains("opened") || events.contains("failed")));
        assertEquals(List.of("search", "failed"), events);
    }
}
