/*
 * Drives an MT531 reader over Bluetooth LE. connect waits for the connected state, then records
 * the device address and subscribes to that device's notifications; the command methods then write
 * hex frames to that address in 20-byte chunks. Each command stores its listener in dataListener.
 * Notification fragments are joined in recData until they form a valid frame, and that frame goes
 * to the listener stored last. A connection must have been reported before any command is sent,
 * because linkedAddress is only set in the connect callback.
 */
package com.syveto.cardreaderutil.MT531;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.syveto.cardreaderutil.enums.APDU;
import com.syveto.cardreaderutil.enums.ReadCardState;
import com.syveto.cardreaderutil.interfaces.IDataListener;
import com.syveto.cardreaderutil.interfaces.IReader;
import com.vellavex.bleclient.bluetooth.BleClient;
import com.vellavex.bleclient.bluetooth.NotifyResponse;
import com.vellavex.bleclient.bluetooth.WriteResponse;
import com.vellavex.bleclient.bluetooth.bleConnectStateListener;

import java.util.UUID;

public class MT531Reader implements IReader {
    private String TAG = "MT531Reader";

    private Activity activity;
    private BleClient bleClient;
    private String linkedAddress;
    private String recData = "";
    /**
     * Each command method replaces this listener, so a reply is delivered to the listener of the
     * most recent command.
     */
    private IDataListener dataListener;

    /**
     * Command frames go out on the write characteristic and replies come back on the notify
     * characteristic, both under this one service.
     */
    private static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_CHARACTER = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CHARACTER = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");

    public MT531Reader(BleClient bleClient, Activity activity) {
        this.bleClient = bleClient;
        this.activity = activity;
    }


    @Override
    public void connect(final String address,final IDataListener listener) {
        bleClient.connectDevice(address);
        bleClient.setConnectStateChangeListener(new bleConnectStateListener() {
            @Override
            public void onConnectStateChanged(BluetoothGatt bluetoothGatt, int state, int newState) {
                // Only the connected state is acted on; other states reach no listener. Success is
                // reported before the notification subscription is requested.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    showToast("连接成功");
                    linkedAddress = bluetoothGatt.getDevice().getAddress();
                    listener.onReceivData(ReadCardState.SUCCESS.getState());
                    bleClient.notify(address, SERVICE, NOTIFY_CHARACTER, new NotifyResponse() {
                        @Override
                        public void onNotify(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                            String Mac = bluetoothGatt.getDevice().getAddress();
                            String receiveData = ToolUtils.bytesToHexString(bluetoothGattCharacteristic.getValue());
                            Log.d("Mac=" + Mac + " receiveData", receiveData);
                            // Notifications are parsed only when the device address equals the one
                            // passed to connect, compared as exact strings.
                            if (Mac.equals(address))
                                analysisRecvData(receiveData);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void cardPowerOn(IDataListener listener) {
        dataListener = listener;
        // The power commands are written as they stand, without the framing that sendApdu adds
        // through parseToBytesIc.
        multiWrite(linkedAddress, APDU.POWERON_MT531.getValue());
    }

    @Override
    public void cardPowerOff(IDataListener listener) {
        dataListener = listener;
        multiWrite(linkedAddress, APDU.POWEROFF_MT531.getValue());
    }

    @Override
    public void getSlotState(IDataListener listener) {
        dataListener = listener;
        // Slot state is queried by sending the SELECT_DIR APDU through the framed path.
        sendApdu(APDU.SELECT_DIR.getValue());
    }

    @Override
    public void sendApdu(String apdu, IDataListener dataListener) {
        this.dataListener = dataListener;
        sendApdu(apdu);
    }

    private void sendApdu(String apdu) {
        if (bleClient == null) {
            Log.i(TAG, "bleClient null");
            return;
        }
        // The framed bytes are turned back into hex because multiWrite splits its input by hex
        // characters.
        String hexData = ToolUtils.bytesToHexString(CardDataTool.parseToBytesIc(apdu));
        multiWrite(linkedAddress, hexData);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void analysisRecvData(String data) {
        if (!"".equals(data)) {
            // Replies can arrive over several notifications; fragments pile up until the joined
            // hex passes the frame checks, and then the buffer is cleared and the listener called.
            // A buffer that does not start a frame, or holds its whole stated frame and still fails
            // the checks, is dropped, so that the next reply starts afresh.
            recData = recData + data;
            if (CardDataTool.CheckRecvData(recData)) {
                dataListener.onReceivData(ToolUtils.getResultData(recData));
                recData = "";
            } else if (!recData.startsWith("02") || (recData.length() >= 6
                    && recData.length() / 2 >= Integer.parseInt(recData.substring(2, 6), 16) + 5)) {
                recData = "";
            }
        }
    }

    private void multiWrite(String Mac, String hexData) {
        if (!TextUtils.isEmpty(hexData)) {
            // Forty hex characters make 20 bytes per write. For 58 characters n starts at 1 and is
            // rounded up to 2, giving characters 0 to 40 and then 40 to 58; exactly 40 characters
            // takes the single-write branch.
            if (hexData.length() > 40) {
                int n = hexData.length() / 40;
                if (n * 40 < hexData.length()) {
                    n = n + 1;
                }
                for (int i = 0; i < n; i++) {
                    if (i == n - 1) {
                        write(Mac, hexData.substring(i * 20 * 2));
                    } else {
                        write(Mac, hexData.substring(i * 20 * 2, (i + 1) * 20 * 2));
                    }
                    // Pauses 20 ms after each chunk on the calling thread, so the caller blocks
                    // for 20 ms per chunk.
                    SystemClock.sleep(20);
                }
            } else {
                write(Mac, hexData);
            }
        }
    }

    private void write(String mac, String hexData) {
        Log.e("Write", hexData);
        // Writes without response; the callback is empty, so write outcomes are not examined.
        bleClient.sendDataToPeripheralNoRsp(mac, SERVICE, WRITE_CHARACTER, ToolUtils.hexStringToBytes(hexData), new WriteResponse() {
            @Override
            public void onResponse(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
            }
        });
    }
}
