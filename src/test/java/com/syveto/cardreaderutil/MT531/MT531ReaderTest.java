package com.syveto.cardreaderutil.MT531;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static host.CordovaHost.idleUntil;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;

import com.alrilor.x8.ble.lib.util.HexDump;
import com.vellavex.bleclient.bluetooth.BleClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.CardTable;
import stubs.MT531StandIn;

/**
 * MT531Reader -> BleClient -> Robolectric's BLE -> the MT531 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MT531ReaderTest {

    private static final String ADDRESS = "00:11:22:33:44:AA";

    private final List<String> replies = new CopyOnWriteArrayList<>();
    private CardTable table;
    private MT531StandIn standIn;
    private BleClient client;
    private MT531Reader reader;

    @Before
    public void connect() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        table = new CardTable(Paths.get("stubs/lk-card.txt"));
        standIn = new MT531StandIn(activity, "MT531-0001", ADDRESS, table);
        client = new BleClient(activity);
        reader = new MT531Reader(client, activity);
        reader.connect(ADDRESS, replies::add);
        // The connect is done once "success" arrives as the first reply.
        idleUntil(() -> replies.size() == 1, 5000);
    }

    @Test
    public void connectsPowersOnSendsApdusAndPowersOff() throws Exception {
        reader.cardPowerOn(replies::add);
        idleUntil(() -> replies.size() == 2, 5000);
        // 48 bytes of data and a status word: a reply frame over three notifications
        reader.sendApdu("00B081002E", replies::add);
        idleUntil(() -> replies.size() == 3, 5000);
        reader.getSlotState(replies::add);
        idleUntil(() -> replies.size() == 4, 5000);
        reader.cardPowerOff(replies::add);
        idleUntil(() -> replies.size() == 5, 5000);

        assertEquals(List.of("success", "3B6800000073C84000",
                "680229000033010012345600020000000000001234567800002710000000030000100000000500000020000181169000",
                "9000", "9000"), replies);
        // Power on and power off are logged as whole frames. Power on is 02 0002 37 40 03 74,
        // whose BCC is 02^00^02^37^40^03 = 74. The slot-state request goes out as the bare APDU
        // 00A40000023F00.
        assertEquals(List.of("02000237400374", "00B081002E", "00A40000023F00", "02000237420376"), standIn.received);
    }

    @Test
    public void eachReplyComesWholeAfterAStrayFragment() throws Exception {
        // a stray two-byte notification is dropped, and the next reply still comes
        BluetoothGatt gatt = client.getGatt(ADDRESS);
        BluetoothGattCharacteristic stray = new BluetoothGattCharacteristic(MT531StandIn.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        stray.setValue(HexDump.hexStringToByteArray("9000"));
        // Injected straight into the GATT callback before any command is pending.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, stray);
        reader.getSlotState(replies::add);
        idleUntil(() -> replies.size() == 2, 5000);

        // the first 20-byte notification of this reply happens to end in its own checksum
        String data = "0000000000000000000000" + "4B" + "00".repeat(16) + "9000";
        // Thirty data bytes make a 40-byte reply, sent as two notifications. The first is 02 00 23
        // 37 43 00 00 1E, then eleven zero bytes and 4B; its first 19 bytes XOR to 02^23^37^43^1E
        // = 4B.
        table.put("00B0830010", data);
        reader.sendApdu("00B0830010", replies::add);
        idleUntil(() -> replies.size() == 3, 5000);
        // All 30 bytes come back as one reply, not cut off at the end of the first notification.
        assertEquals(List.of("success", "9000", data), replies);
    }
}
