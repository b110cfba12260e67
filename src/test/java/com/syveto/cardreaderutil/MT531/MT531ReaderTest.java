package com.syveto.cardreaderutil.MT531;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static host.CordovaHost.idleUntil;

import android.app.Activity;
import android.bluetooth.BluetoothManager;

import com.vellavex.bleclient.bluetooth.BleClient;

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

    @Test
    public void connectsPowersOnSendsApdusAndPowersOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        MT531StandIn standIn = new MT531StandIn(activity, "MT531-0001", "00:11:22:33:44:AA",
                new CardTable(Paths.get("stubs/lk-card.txt")));
        MT531Reader reader = new MT531Reader(new BleClient(activity), activity);
        List<String> replies = new CopyOnWriteArrayList<>();

        reader.connect("00:11:22:33:44:AA", replies::add);
        idleUntil(() -> replies.size() == 1, 5000);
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
        assertEquals(List.of("02000237400374", "00B081002E", "00A40000023F00", "02000237420376"), standIn.received);
    }
}
