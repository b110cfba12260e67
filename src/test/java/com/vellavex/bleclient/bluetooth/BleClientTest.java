package com.vellavex.bleclient.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static host.CordovaHost.idleUntil;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.alrilor.x8.ble.lib.util.HexDump;
import com.syveto.cardreaderutil.MT531.CardDataTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CardTable;
import stubs.MT531StandIn;

/**
 * BleClient -> Robolectric's BLE -> the MT531 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BleClientTest {

    private static final String A = "00:11:22:33:44:AA";
    private static final String B = "00:11:22:33:44:BB";

    private BluetoothAdapter adapter;
    private MT531StandIn reader;
    private BleClient client;
    /** "address status state" for each reported connection change */
    private final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Holds the hex of each notified value, or a marker letter in tests that only count callbacks.
     */
    private final List<String> notified = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        CardTable table = new CardTable(Paths.get("stubs/lk-card.txt"));
        reader = new MT531StandIn(app, "MT531-0001", A, table);
        new MT531StandIn(app, "MT531-0002", B, table);
        client = new BleClient(app);
        client.setConnectStateChangeListener((gatt, status, newState) ->
                states.add(gatt.getDevice().getAddress() + " " + status + " " + newState));
    }

    private void connectA() throws InterruptedException {
        client.connectDevice(A);
        // Waits for the first state report as well as the GATT handle, because the handle alone
        // does not mean the connect has been reported.
        idleUntil(() -> client.getGatt(A) != null && !states.isEmpty(), 5000);
    }

    private void sendApdu(String apdu, boolean withResponse, WriteResponse response) {
        byte[] frame = CardDataTool.parseToBytesIc(apdu);
        if (withResponse) {
            client.sendDataToPeripheral(A, MT531StandIn.SERVICE, MT531StandIn.WRITE, frame, response);
        } else {
            client.sendDataToPeripheralNoRsp(A, MT531StandIn.SERVICE, MT531StandIn.WRITE, frame, response);
        }
    }

    @Test
    public void scanStartsFindsAndStopsWhenItsTimeIsUp() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Scans for 3000 ms. The first idle lets onSearchSatrted run, and advertise then calls
        // every registered LE scan callback with MT531-0001.
        client.startScan(3000, new SearchResponse() {
            public void onSearchSatrted() { events.add("started"); }
            public void onDeviceFounded(BluetoothDevice device) { events.add(device.getName()); }
            public void onSearchStoped() { events.add("stopped"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        reader.advertise();
        // At 2900 ms the scan is still running. The last 100 ms reach the 3000 ms limit, which
        // stops the scan and unregisters its callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(List.of("started", "MT531-0001"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of("started", "MT531-0001", "stopped"), events);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectIsReportedOnceServicesAreDiscovered() throws Exception {
        connectA();
        // Status 0 with STATE_CONNECTED (2) is reported exactly once, and the service can already
        // be found on the handle.
        assertEquals(List.of(A + " 0 " + BluetoothProfile.STATE_CONNECTED), states);
        assertNotNull(client.getGatt(A).getService(MT531StandIn.SERVICE));
    }

    @Test
    public void secondConnectWaitsInTheQueue() throws Exception {
        // The two connects are issued back to back; B's report follows A's, in call order.
        client.connectDevice(A);
        client.connectDevice(B);
        idleUntil(() -> states.size() == 2, 5000);
        assertEquals(List.of(A + " 0 2", B + " 0 2"), states);
    }

    @Test
    public void connectTimeoutIsReportedAs133() throws Exception {
        client.setConnectTimeOut(8000);
        client.connectDevice("00:11:22:33:44:CC");
        idleUntil(() -> !states.isEmpty(), 12000);
        assertEquals(List.of("00:11:22:33:44:CC 133 " + BluetoothProfile.STATE_DISCONNECTED), states);
    }

    @Test
    public void disconnectIsReportedUnlessUnregistered() throws Exception {
        connectA();
        // The disconnect drops the GATT handle at once, and STATE_DISCONNECTED is the second state
        // logged.
        client.disconnectPeripheral(A);
        assertNull(client.getGatt(A));
        assertEquals(A + " 0 " + BluetoothProfile.STATE_DISCONNECTED, states.get(1));

        states.clear();
        connectA();
        // With A's listener unregistered, the disconnect reports nothing, so only the connect
        // report from the second connectA remains.
        client.unRegisterConnectListener(A);
        client.disconnectPeripheral(A);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, states.size());
    }

    @Test
    public void notifyAndWritesReachTheReader() throws Exception {
        connectA();
        client.notify(A, MT531StandIn.SERVICE, MT531StandIn.NOTIFY,
                (gatt, c) -> notified.add(HexDump.toHexString(c.getValue())));
        List<Integer> written = new CopyOnWriteArrayList<>();
        // A write without response. The reply 02 0007 37 43 00 0002 90 00 03 E0 carries 9000, and
        // E0 is the XOR of every byte before it.
        sendApdu("00A40000023F00", false, null);
        idleUntil(() -> notified.size() == 1, 5000);
        assertEquals("0200073743000002900003E0", notified.get(0));

        // The write with response reports status 0 through the WriteResponse callback.
        sendApdu("00A40000023F01", true, (gatt, c, status) -> written.add(status));
        idleUntil(() -> notified.size() == 2 && written.size() == 1, 5000);
        assertEquals(List.of("00A40000023F00", "00A40000023F01"), reader.received);
        assertEquals(Integer.valueOf(0), written.get(0));
        // the write with response is acknowledged, after the one without on the same characteristic
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                client.getGatt(A).getService(MT531StandIn.SERVICE).getCharacteristic(MT531StandIn.WRITE).getWriteType());
    }

    @Test
    public void aCharacteristicTheServiceLacksIsLeftAlone() throws Exception {
        connectA();
        // fec9 is not among the service's characteristics, so none of the calls below may call
        // back or reach the reader.
        UUID missing = UUID.fromString("0000fec9-0000-1000-8000-00805f9b34fb");
        client.notify(A, MT531StandIn.SERVICE, missing, (gatt, c) -> notified.add("n"));
        client.indicate(A, MT531StandIn.SERVICE, missing, (gatt, c) -> notified.add("i"));
        client.read(A, MT531StandIn.SERVICE, missing, (gatt, c, status) -> notified.add("r"));
        client.sendDataToPeripheral(A, MT531StandIn.SERVICE, missing, new byte[] {1}, null);
        client.sendDataToPeripheralNoRsp(A, MT531StandIn.SERVICE, missing, new byte[] {1}, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified.isEmpty());
        assertTrue(reader.received.isEmpty());
    }

    @Test
    public void indicateDeliversThroughOnNotify() throws Exception {
        connectA();
        // Subscribing by indication still delivers through the same callback that notify uses.
        client.indicate(A, MT531StandIn.SERVICE, MT531StandIn.NOTIFY,
                (gatt, c) -> notified.add(HexDump.toHexString(c.getValue())));
        // The card table answers 0084000008 with 1122334455667788 and 9000, and GetRecvCardData
        // takes that data back out of the notified frame.
        sendApdu("0084000008", false, null);
        idleUntil(() -> notified.size() == 1, 5000);
        assertEquals("11223344556677889000", HexDump.toHexString(CardDataTool.GetRecvCardData(notified.get(0))));
    }

    @Test
    public void readGivesTheValueAndReadRssiTheSignal() throws Exception {
        connectA();
        client.notify(A, MT531StandIn.SERVICE, MT531StandIn.NOTIFY, (gatt, c) -> notified.add("n"));
        sendApdu("00A40000023F00", false, null);
        idleUntil(() -> notified.size() == 1, 5000);
        byte[][] value = new byte[1][];
        // Reading the notify characteristic gives the last value it notified, which is the reply
        // frame above.
        client.read(A, MT531StandIn.SERVICE, MT531StandIn.NOTIFY, (gatt, c, status) -> value[0] = c.getValue());
        idleUntil(() -> value[0] != null, 5000);
        assertArrayEquals(HexDump.hexStringToByteArray("0200073743000002900003E0"), value[0]);

        // Sets the RSSI on the shadow; readRssi hands it to the callback.
        shadowOf(client.getGatt(A)).setRssi(-42);
        int[] rssi = new int[1];
        client.readRssi(A, (gatt, r, status) -> rssi[0] = r);
        idleUntil(() -> rssi[0] == -42, 5000);
    }
}
