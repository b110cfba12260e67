package com.syveto.cardreaderutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import host.CordovaHost;
import stubs.CardTable;
import stubs.MT531StandIn;
import stubs.ReaderStandIn;
import stubs.X8StandIn;

/**
 * CardReaderPlugin.execute as a Cordova app calls it, with the readers' stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderPluginTest {

    /**
     * Plus-separated authentication data for ACTION_CARD_AUTHENTICATE.
     * authenticateRunsTheKeysAfterARead alters its fourth field to force a mismatch, and its last
     * field shows up in a command the reader receives.
     */
    private static final String AUTH = "0+0+0+A1B2C3D4E5F60718+1111111111111111+2222222222222222+3333333333333333";

    private CordovaHost host;
    private CardTable table;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        table = new CardTable(Paths.get("stubs/lk-card.txt"));
    }

    private ReaderStandIn x8() {
        // Battery level 90, and servesX8 true so the X8 service is served alongside the battery
        // service.
        return new X8StandIn(host.activity, "X8-0001", "00:11:22:33:44:02", table, 90, true);
    }

    private ReaderStandIn mt531() {
        return new MT531StandIn(host.activity, "MT531-0001", "00:11:22:33:44:01", table);
    }

    /**
     * Strips the three characters of "OK " before parsing; the assertion message is the whole
     * result, so a failed read shows its ERROR text.
     */
    private JSONObject read() throws Exception {
        String result = host.execute("ACTION_READ_CARD_GET_JSON");
        assertTrue(result, result.startsWith("OK "));
        return new JSONObject(result.substring(3));
    }

    /**
     * Settles both conditions that ACTION_CHECK asks the user about in the tests below: the coarse
     * location permission and the adapter being on.
     */
    private void grantLocationAndTurnBluetoothOn() {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(host.adapter).setEnabled(true);
    }

    @Test
    public void actionBeforeCheckAsksForInit() throws Exception {
        // ACTION_CHECK has not run yet, so the plugin refuses the read.
        assertEquals("ERROR pls init plugin first", host.execute("ACTION_READ_CARD_GET_JSON"));
    }

    @Test
    public void refusedPermissionStopsTheCheck() throws Exception {
        host.execute("ACTION_CHECK");
        // Refusing the permission shows a toast and leaves the plugin uninitialised, so the next
        // action gets the same init error as before any check.
        host.answerPermission(false);
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        assertEquals("ERROR pls init plugin first", host.execute("ACTION_DEVICES_CARD_SLOT_STATE"));
    }

    @Test
    public void bluetoothOffIsRequestedAndTheScanStartsAfterOk() throws Exception {
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.execute("ACTION_CHECK");
        // The adapter starts off here; declining the enable request shows a toast and registers no
        // LE scan callback.
        host.answerEnableRequest(false);
        assertEquals("连接读卡器需要打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());

        // A second check, accepted this time, starts the scan, which shows up as a registered scan
        // callback.
        host.execute("ACTION_CHECK");
        host.answerEnableRequest(true);
        assertFalse(shadowOf(host.adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void enableBluetoothAsksToTurnItOn() throws Exception {
        grantLocationAndTurnBluetoothOn();
        // both are taken, and answer nothing of their own
        assertNull(host.execute("ACTION_CHECK"));
        // Turned off after the check so that ACTION_ENABLE_BLUETOOTH has something to ask for;
        // accepting the request turns the adapter on.
        shadowOf(host.adapter).setEnabled(false);
        assertNull(host.execute("ACTION_ENABLE_BLUETOOTH"));
        host.answerEnableRequest(true);
        assertTrue(host.adapter.isEnabled());
    }

    @Test
    public void x8ReadGivesTheLkCardAsJson() throws Exception {
        host.check(x8());
        JSONObject card = read();
        assertEquals("330100123456", card.getString("khbh"));
        assertEquals("购电卡", card.getString("klx"));
        assertEquals("12345678", card.getString("dbbh-y"));
        assertEquals("100.00", card.getString("gdl"));
        assertEquals("3", card.getString("czcs-y"));
        assertEquals("10.00", card.getString("bjdl"));
        assertEquals("5.00", card.getString("tzdl"));
        assertEquals("20.00", card.getString("tjdl"));
        // prepaid file all F
        assertEquals("0", card.getString("sydl"));
        assertEquals("00000000", card.getString("dbbh-f"));
        assertEquals("有效", card.getString("dlzt"));
    }

    @Test
    public void mt531ReadsThePrepaidFile() throws Exception {
        // Replaces the table's all-F reply to this read with a record followed by status word
        // 9000, whose fields hold the values asserted below.
        table.put("00B0820026", "6802240001234500000002000500000003765500000100000100000000000000123456780000" + "9000");
        host.check(mt531());
        JSONObject card = read();
        assertEquals("3B6800000073C84000", card.getString("shortCardSerialNumber"));
        assertEquals("123.45", card.getString("sydl"));
        assertEquals("2", card.getString("czcs-f"));
        assertEquals("500.00", card.getString("ljgdl"));
        assertEquals("376.55", card.getString("ljydl"));
        assertEquals("1.00", card.getString("gldl"));
        assertEquals("1", card.getString("ffckcs"));
        assertEquals("000012345678", card.getString("dbbh-f"));
        assertEquals("无效", card.getString("dlzt"));
    }

    @Test
    public void x8WithoutCardAnswersItsSlotState() throws Exception {
        // With this row answering 009000, the X8 read stops and hands that reply back as its error
        // text.
        table.put("FF70040002", "009000");
        host.check(x8());
        assertEquals("ERROR 009000", host.execute("ACTION_READ_CARD_GET_JSON"));
    }

    @Test
    public void authenticateRunsTheKeysAfterARead() throws Exception {
        ReaderStandIn reader = x8();
        host.check(reader);
        // Authentication fails in three ways before it succeeds: before any read, on empty data,
        // and when the fourth field differs from the card's answer, whose A1B2C3D4E5F60718 plus
        // 9000 becomes the error.
        assertEquals("ERROR 未读卡", host.execute("ACTION_CARD_AUTHENTICATE", "lk", AUTH));
        read();
        assertEquals("ERROR 认证数据为空", host.execute("ACTION_CARD_AUTHENTICATE", "lk", ""));
        assertEquals("ERROR A1B2C3D4E5F607189000",
                host.execute("ACTION_CARD_AUTHENTICATE", "lk", AUTH.replace("A1B2", "0000")));
        assertEquals("OK success", host.execute("ACTION_CARD_AUTHENTICATE", "lk", AUTH));
        // The first command carries 1122334455667788, the table's answer to 0084000008 (see
        // BleClientTest); the second carries the last AUTH field.
        assertTrue(reader.received.contains("008800040811223344556677889000"));
        assertTrue(reader.received.contains("00820006083333333333333333"));
    }

    @Test
    public void writeSendsTheFrameWithItsChecksum() throws Exception {
        ReaderStandIn reader = mt531();
        host.check(reader);
        read();
        // Fields are split by '+' and the card values by '/'; the expected frame below shows how
        // each value is encoded.
        assertEquals("OK success", host.execute("ACTION_CARD_WRITE_DATA", "lk",
                "0+0+000033010012345600/02/00000000000012345678/12.5/26/10/5/20/1/0+11223344+55667788"));
        String file1 = reader.received.stream().filter(c -> c.startsWith("04D6810032")).findFirst().get();
        // Worked encoding: 12.5 becomes 1250, hex 000004E2; 26 becomes hex 0000001A; 10, 5 and 20
        // keep their decimal digits with two decimal places, giving 00001000, 00000500 and
        // 00002000.
        String body = "0229" + "000033010012345600" + "02" + "00000000000012345678"
                + "000004E2" + "0000001A" + "00001000" + "00000500" + "00002000" + "01";
        // The checksum is the low byte of the byte sum of body alone, leaving out the leading 68.
        String sum = String.format("%02X", sum(body) & 0xFF);
        // The frame is 68, body, checksum and 16, with the third input field 11223344 appended
        // after it.
        assertEquals("04D6810032" + "68" + body + sum + "16" + "11223344", file1);
        // The last command sent writes the second file and starts with FF bytes.
        assertTrue(reader.received.get(reader.received.size() - 1).startsWith("04D682002AFFFF"));
    }

    /**
     * Adds each two-hex-digit pair as an unsigned byte, so "0229" gives 0x02 + 0x29 = 43. The
     * length must be even, and the caller keeps only the low byte.
     */
    private static int sum(String hex) {
        int sum = 0;
        for (int i = 0; i < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return sum;
    }

    @Test
    public void slotStateOnBothReaders() throws Exception {
        host.check(x8());
        // The X8 answers 02 followed by the status word, while the MT531 answers only 9000 for the
        // same action.
        assertEquals("OK 029000", host.execute("ACTION_DEVICES_CARD_SLOT_STATE"));
        // A fresh host, so the MT531 check starts from an uninitialised plugin instead of from the
        // X8 connection.
        host = new CordovaHost();
        host.check(mt531());
        assertEquals("OK 9000", host.execute("ACTION_DEVICES_CARD_SLOT_STATE"));
    }
}
