package com.alrilor.x8.hangzhou.citizencard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.util.HexDump;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.CardTable;
import stubs.X8StandIn;

/**
 * CardReader -> BaseReader -> BleManager -> Robolectric's BLE -> the X8 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;
    private CardTable table;
    private X8StandIn x8;
    private CardReader reader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        table = new CardTable(Paths.get("stubs/lk-card.txt"));
        x8 = new X8StandIn(app, "X8-0001", ADDRESS, table, 87, true);
        reader = new CardReader(app);
        assertEquals(ErrorCode.OPEN_ERROR_SUCCESS, reader.openWithAddress(ADDRESS));
    }

    @After
    public void tearDown() {
        reader.close();
    }

    private String last() {
        return x8.received.get(x8.received.size() - 1);
    }

    @Test
    public void linkOpensReadsBatteryAndCloses() {
        assertTrue(reader.isOpened());
        // 87 is the value passed to the X8StandIn in setUp.
        assertEquals("87", reader.getBatteryLevel(3));
        reader.close();
        assertFalse(reader.isOpened());
        // After close a command gets ORDER_EXCHANGE_TIMEOUT, the same code the link gives when it
        // is not open.
        assertEquals(ErrorCode.ORDER_EXCHANGE_TIMEOUT, reader.icBeep(250));
    }

    @Test
    public void openReportsEachFailure() {
        // Five address groups fail the address check before any connection is tried.
        assertEquals(ErrorCode.OPEN_ERROR_INVALID_ADDRESS, reader.openWithAddress("00:11:22:33:44"));
        new X8StandIn(app, "X8-0002", "00:11:22:33:44:66", table, 50, false);
        assertEquals(ErrorCode.OPEN_ERROR_DEVICE_IDENTIFY, reader.openWithAddress("00:11:22:33:44:66"));
        // The link to ADDRESS is gone too, since opening another address closes the current link
        // first.
        assertFalse(reader.isOpened());
        // nothing answers at this address
        assertEquals(ErrorCode.OPEN_ERROR_TIMEOUT, reader.openWithAddress("00:11:22:33:44:77"));
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off the open stops before any connection attempt.
        assertEquals(ErrorCode.OPEN_ERROR_BLUETOOTH_OFF, reader.openWithAddress(ADDRESS));
    }

    @Test
    public void slotAndCpuCard() {
        assertEquals(0, reader.icSelectSlot((byte) 1));
        assertEquals("FF700500020001", last());
        // Every argument these tests reject, here and in the key, display and key-install tests,
        // returns -2.
        assertEquals(-2, reader.icSelectSlot((byte) 3));

        ByteResult atr = new ByteResult();
        assertEquals(0, reader.icCpuCardPowerOn(atr));
        assertEquals("3B6800000073C84000", HexDump.toHexString(atr.byteArr));
        ByteResult reply = new ByteResult();
        assertEquals(0, reader.icCpuCardAPDU(HexDump.hexStringToByteArray("0084000008"), reply));
        assertEquals("11223344556677889000", HexDump.toHexString(reply.byteArr));
        assertEquals(0, reader.icCpuCardPowerOff());
        assertEquals("FF700300020002", last());

        ByteResult info = new ByteResult();
        assertEquals(0, reader.icCardInfo((byte) 1, info));
        assertEquals("A1B2C3D4", HexDump.toHexString(info.byteArr));
    }

    @Test
    public void m1Card() {
        assertEquals(0, reader.icLoadKey((byte) 4, HexDump.hexStringToByteArray("A0A1A2A3A4A5")));
        assertEquals("FF82000106A0A1A2A3A4A5", last());
        assertEquals(-2, reader.icLoadKey((byte) 1, HexDump.hexStringToByteArray("A0A1A2A3A4A5")));
        assertEquals(0, reader.icAuthentication((byte) 4, (byte) 3));
        assertEquals("FF860000050100" + "0C" + "6100", last());
        ByteResult block = new ByteResult();
        assertEquals(0, reader.icReadMifare((byte) 4, block));
        assertEquals("FFB0000410", last());
        assertEquals("00112233445566778899AABBCCDDEEFF", HexDump.toHexString(block.byteArr));

        table.put("FF86", "6300");
        assertEquals(-20, reader.icAuthentication((byte) 0, (byte) 1));
        table.put("FF70040002", "009000");
        assertEquals(-21, reader.icLoadKey((byte) 0, HexDump.hexStringToByteArray("FFFFFFFFFFFF")));
    }

    @Test
    public void idCardNumber() {
        ByteResult number = new ByteResult();
        assertEquals(0, reader.icGetIDCardNum((byte) 2, number));
        assertEquals("1101051949123100", HexDump.toHexString(number.byteArr));
        // Counts every command sent for the ID number, since setUp's open adds none to received.
        assertEquals(3, x8.received.size());
    }

    @Test
    public void keypad() {
        ByteResult pin = new ByteResult();
        assertEquals(0, reader.icGetInputPass((byte) 6, (byte) 10, pin));
        assertEquals("FF70F102030A0A06", last());
        // The reply bytes are read as text, including the trailing space.
        assertEquals("1234Confirm ", new String(pin.byteArr));
        ByteResult key = new ByteResult();
        assertEquals(0, reader.icPassKeyValue((byte) 1, key));
        assertEquals("4", new String(key.byteArr));

        ByteResult enPass = new ByteResult();
        assertEquals(0, reader.icGetEnPass((byte) 30, HexDump.hexStringToByteArray("0102030405060708"), enPass));
        assertEquals("FF70F300100600010104" + "0C1E080102030405060708", last());
        assertEquals("1122334455667788", new String(enPass.byteArr));
        ByteResult mac = new ByteResult();
        assertEquals(0, reader.icCreatMacData(HexDump.hexStringToByteArray("0102030405060708"), mac));
        assertEquals("FF7008000A07080102030405060708", last());
        assertEquals("A1A2A3A4", new String(mac.byteArr));

        // the user takes 5 s at the keypad, within its 6 s timeout
        x8.answerAfter = 5000;
        assertEquals(0, reader.icGetInputPass((byte) 1, (byte) 6, pin));
        assertEquals("FF70F10203060601", last());
    }

    @Test
    public void displayAndBuzzer() {
        assertEquals(0, reader.icBeep(500));
        assertEquals("FF70000004FDFE0002", last());
        assertEquals(0, reader.icLcdClearScreen((byte) 1));
        assertEquals("FF70F2000101", last());
        assertEquals(0, reader.icDispInfo((byte) 1, (byte) 2, "AB"));
        assertEquals("FF70F2010A01020000004100420000", last());
        assertEquals(-2, reader.icDispInfo((byte) 1, (byte) 2, "ABCDEFGHIJKLMNO"));
        assertEquals(0, reader.icShowInfo((byte) 2));
        assertEquals("FF70F2040102", last());
    }

    @Test
    public void deviceMemoryGoesInCommandsOfOneLengthByte() {
        byte[] data = new byte[600];
        Arrays.fill(data, (byte) 0x5A);
        // 600 bytes go out as 247, 247 and 106 data bytes at addresses 16, 263 and 510, so each
        // length fits one byte: 8 + 247 = 255.
        assertEquals(0, reader.icWriteDevice(16, data));
        List<String> writes = x8.received.subList(0, 3);
        // Lc counts the 8 address and length bytes and the data
        assertTrue(writes.get(0).startsWith("FF70F402FF00000010000000F75A5A"));
        assertTrue(writes.get(1).startsWith("FF70F402FF00000107000000F75A5A"));
        assertTrue(writes.get(2).startsWith("FF70F40272000001FE0000006A5A5A"));
        // 5 header bytes plus the 8 address and length bytes make 13, followed by the last 106
        // data bytes.
        assertEquals(13 + 106, writes.get(2).length() / 2);

        ByteResult read = new ByteResult();
        assertEquals(0, reader.icReadDevice(0, 600, read));
        // Reads come in blocks of 250: offsets 0, 250 and 500, the last asking for the remaining
        // 100 bytes.
        assertEquals(Arrays.asList("FF70F4010800000000000000FA", "FF70F40108000000FA000000FA", "FF70F40108000001F400000064"),
                x8.received.subList(3, 6));
        assertEquals(600, read.byteArr.length);
        assertEquals("0102030405060708090A", HexDump.toHexString(read.byteArr, 0, 10));
    }

    @Test
    public void keyInstallSendsKeysUnderTheSessionKey() throws Exception {
        // On a fresh CardReader, installing index 1 before any index 0 returns -20.
        assertEquals(-20, new CardReader(app).icInstallKbKey((byte) 1, new byte[16]));
        byte[] dictionaryKey = HexDump.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] workKey = HexDump.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
        assertEquals(0, reader.icInstallKbKey((byte) 0, dictionaryKey));
        // Key 0 is sent encrypted under itself; keys 1 and 2 are then sent encrypted under key 0.
        assertEquals("FF70F3001501008100" + "01" + HexDump.toHexString(des(dictionaryKey, dictionaryKey)), last());
        assertEquals(0, reader.icInstallKbKey((byte) 1, workKey));
        assertEquals("FF70F300150200810001" + HexDump.toHexString(des(dictionaryKey, workKey)), last());
        assertEquals(0, reader.icInstallKbKey((byte) 2, workKey));
        assertEquals("FF70F300150200810501" + HexDump.toHexString(des(dictionaryKey, workKey)), last());
        assertEquals(-2, reader.icInstallKbKey((byte) 3, workKey));
        assertEquals(-2, reader.icInstallKbKey((byte) 2, new byte[0]));
    }

    /** Two-key triple DES, ECB. */
    private static byte[] des(byte[] key, byte[] data) throws Exception {
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }
}
