/*
 * Keeps one shared BLE GATT link to an X8 reader and exchanges length-prefixed commands over it.
 * openWithAddress connects, discovers services and, through identify, finds the command service
 * and turns on its notifications; transCommand and getBatteryLevel then need that open link, and
 * close ends it. Each public call takes the lock, loads nanosLeft with its timeout and sleeps in
 * waitUntil, whose awaitNanos releases the lock so gattCallback can change the shared flags
 * through signal and wake the call. connState, servicesDiscovered, operationDone, readValue,
 * dataStatus and reply are all written by callbacks and read by the waiting call.
 */
package com.alrilor.x8.ble.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The X8 reader's BLE link. Every call blocks its caller and waits on GATT callbacks, which come on
 * a Bluetooth thread, so no call needs the main looper.
 * <p>
 * A command goes out as its 2-byte big-endian length and its bytes, in writes of at most 20 bytes;
 * a reply comes back the same way in notifications of at most 20 bytes.
 */
public class BleManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * 180f and 2a19 are the standard Bluetooth Battery Service and Battery Level characteristic in
     * the Bluetooth base UUID form.
     */
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * 2902 is the standard Client Characteristic Configuration descriptor, written in identify to
     * turn notifications on.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The payload of one write or notification at the default ATT MTU; no larger MTU is requested,
     * so commands are split to this size.
     */
    private static final int PACKET_SIZE = 20;

    /**
     * Shared by every getInstance caller, so all of them use one link and one lock.
     */
    private static BleManager instance;

    private Context context;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    // 当前调用剩余的等待时间
    private long nanosLeft;
    /**
     * Non-null only from connectGatt until close; onConnectionStateChange compares against it to
     * drop events from an earlier connection.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private int connState = BaseErrorCode.CONN_STATE_NONE;
    private boolean servicesDiscovered;
    /**
     * Reset before each descriptor or characteristic write and set by its callback, so each write
     * is awaited before the next starts.
     */
    private boolean operationDone;
    /**
     * Null while a battery read is pending; a failed read sets an empty array so the wait still
     * ends.
     */
    private byte[] readValue;

    // 正在接收的回复
    private DataStatus dataStatus = DataStatus.DATA_NONE;
    /**
     * Holds every notification byte of the current reply, including its 2 length bytes; reset at
     * the start of each transCommand.
     */
    private final ByteArrayOutputStream reply = new ByteArrayOutputStream();

    private BleManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context.getApplicationContext());
        } else {
            // The instance and its link stay; the latest application context serves the next open.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Checks run cheapest first: address format, adapter, Bluetooth on, remote device, and only
     * then a connection.
     */
    public int openWithAddress(String address, long timeout) {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return BaseErrorCode.OPEN_ERROR_INVALID_ADDRESS;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return BaseErrorCode.OPEN_ERROR_INIT;
        }
        if (!adapter.isEnabled()) {
            return BaseErrorCode.OPEN_ERROR_BLUETOOTH_OFF;
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            return BaseErrorCode.OPEN_ERROR_GET_REMOTE_DEVICE;
        }
        // Drops any earlier link first, so opening a new address disconnects the old one even when
        // the new open fails.
        close();
        lock.lock();
        try {
            // One budget covers connection, discovery and notification setup together: with
            // timeout 5000, a connect that takes 3000 ms leaves 2000 ms for the rest.
            nanosLeft = TimeUnit.MILLISECONDS.toNanos(timeout);
            connState = BaseErrorCode.CONN_STATE_CONNECTING;
            servicesDiscovered = false;
            // autoConnect false asks for a direct connection attempt now rather than a background
            // reconnect.
            gatt = device.connectGatt(context, false, gattCallback);
            if (gatt == null) {
                connState = BaseErrorCode.CONN_STATE_DISCONNECTED;
                return BaseErrorCode.OPEN_ERROR_REQUEST_CONNECT;
            }
            int ret = BaseErrorCode.OPEN_ERROR_TIMEOUT;
            // The wait ends when the callback moves connState to CONNECTED or DISCONNECTED; if the
            // budget runs out first, ret stays OPEN_ERROR_TIMEOUT.
            if (waitUntil(() -> connState != BaseErrorCode.CONN_STATE_CONNECTING)) {
                if (connState != BaseErrorCode.CONN_STATE_CONNECTED) {
                    ret = BaseErrorCode.OPEN_ERROR_FAILED;
                } else if (!gatt.discoverServices()) {
                    ret = BaseErrorCode.OPEN_ERROR_REQUEST_FINDSERVICE;
                } else if (waitUntil(() -> servicesDiscovered)) {
                    ret = identify();
                }
            }
            // Any failure closes the half-built link; the lock is reentrant, so close can take it
            // again here.
            if (ret != BaseErrorCode.OPEN_ERROR_SUCCESS) {
                close();
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Finds the X8 service and turns on its notifications.
     */
    private int identify() {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
        writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
        // setCharacteristicNotification only enables delivery on the phone; the descriptor write
        // below tells the reader to send.
        if (notify == null || writeCharacteristic == null || !gatt.setCharacteristicNotification(notify, true)) {
            return BaseErrorCode.OPEN_ERROR_DEVICE_IDENTIFY;
        }
        BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor the service is still accepted and nothing is awaited.
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            operationDone = false;
            if (!gatt.writeDescriptor(config) || !waitUntil(() -> operationDone)) {
                return BaseErrorCode.OPEN_ERROR_DEVICE_IDENTIFY;
            }
        }
        return BaseErrorCode.OPEN_ERROR_SUCCESS;
    }

    public boolean isOpened() {
        return connState == BaseErrorCode.CONN_STATE_CONNECTED;
    }

    /**
     * Returns the number of reply bytes copied into response, or an ORDER_EXCHANGE_* code; a
     * closed link answers ORDER_EXCHANGE_TIMEOUT.
     */
    public int transCommand(byte[] cmd, int cmdLen, byte[] response, long timeout) {
        if (cmd == null || response == null || cmdLen <= 0 || cmd.length < cmdLen) {
            return BaseErrorCode.ORDER_EXCHANGE_INVALID_PARAM;
        }
        lock.lock();
        try {
            nanosLeft = TimeUnit.MILLISECONDS.toNanos(timeout);
            if (!isOpened()) {
                return BaseErrorCode.ORDER_EXCHANGE_TIMEOUT;
            }
            byte[] packet = new byte[cmdLen + 2];
            // Big-endian length: cmdLen 300 gives 0x01, 0x2C.
            packet[0] = (byte) (cmdLen >> 8);
            packet[1] = (byte) cmdLen;
            System.arraycopy(cmd, 0, packet, 2, cmdLen);
            reply.reset();
            // Set before the first write so notifications that arrive while the last write is
            // still pending are already collected.
            dataStatus = DataStatus.DATA_WAIT_REQUEST;
            // A 40-byte command becomes 42 bytes sent as writes of 20, 20 and 2, each awaited
            // through operationDone before the next is issued.
            for (int pos = 0; pos < packet.length; pos += PACKET_SIZE) {
                writeCharacteristic.setValue(Arrays.copyOfRange(packet, pos, Math.min(pos + PACKET_SIZE, packet.length)));
                operationDone = false;
                if (!gatt.writeCharacteristic(writeCharacteristic) || !waitUntil(() -> operationDone)) {
                    dataStatus = DataStatus.DATA_NONE;
                    return BaseErrorCode.ORDER_EXCHANGE_TIMEOUT;
                }
            }
            // The reply shares what is left of the same budget; resetting dataStatus afterwards
            // makes later notifications be ignored.
            boolean whole = waitUntil(() -> dataStatus == DataStatus.DATA_SUCCESS);
            dataStatus = DataStatus.DATA_NONE;
            if (!whole) {
                return BaseErrorCode.ORDER_EXCHANGE_TIMEOUT;
            }
            byte[] data = reply.toByteArray();
            int len = replyLength(data);
            // Only the declared len bytes after the header are copied; any extra notified bytes
            // are dropped.
            if (len > response.length) {
                return BaseErrorCode.ORDER_EXCHANGE_INVALID_PARAM;
            }
            System.arraycopy(data, 2, response, 0, len);
            return len;
        } finally {
            lock.unlock();
        }
    }

    public String getBatteryLevel(long timeout) {
        lock.lock();
        try {
            nanosLeft = TimeUnit.MILLISECONDS.toNanos(timeout);
            BluetoothGattService service = isOpened() ? gatt.getService(BATTERY_SERVICE_UUID) : null;
            BluetoothGattCharacteristic level = service == null ? null : service.getCharacteristic(BATTERY_LEVEL_UUID);
            if (level == null) {
                return null;
            }
            readValue = null;
            // The length check runs only after the wait succeeded, so readValue is non-null there.
            if (!gatt.readCharacteristic(level) || !waitUntil(() -> readValue != null) || readValue.length == 0) {
                return null;
            }
            // Masking keeps the byte unsigned: 0xFF gives "255", not "-1".
            return String.valueOf(readValue[0] & 0xFF);
        } finally {
            lock.unlock();
        }
    }

    public void close() {
        lock.lock();
        try {
            // Setting gatt to null makes later connection callbacks from this closed object fail
            // the g == gatt check.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
            // A manager never opened stays at CONN_STATE_NONE; isOpened is false in both states.
            if (connState != BaseErrorCode.CONN_STATE_NONE) {
                connState = BaseErrorCode.CONN_STATE_DISCONNECTED;
            }
        } finally {
            lock.unlock();
        }
    }

    private static int replyLength(byte[] data) {
        // Example: bytes 0x01 0x2C give 300.
        return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
    }

    private interface Check {
        boolean met();
    }

    /**
     * Waits, with lock held, until the check is met or the call's time (nanosLeft) runs out.
     */
    private boolean waitUntil(Check check) {
        try {
            // The check is retested after each wake, since signalAll wakes the call on any
            // callback and awaitNanos may also return early.
            while (!check.met()) {
                if (nanosLeft <= 0) {
                    return false;
                }
                // awaitNanos returns the time still left, zero or less on timeout; storing it
                // carries the remainder into the call's next wait.
                nanosLeft = changed.awaitNanos(nanosLeft);
            }
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the wait reports failure, which the callers turn
            // into a timeout or error code.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Runs a callback's change with lock held and wakes the waiting call.
     */
    private void signal(Runnable change) {
        lock.lock();
        try {
            change.run();
            // Wakes the waiting call whatever changed; waitUntil decides whether its own condition
            // now holds.
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            signal(() -> {
                // Events from an earlier gatt, after close or a reopen, leave connState alone.
                if (g == gatt) {
                    connState = newState == BluetoothProfile.STATE_CONNECTED
                            ? BaseErrorCode.CONN_STATE_CONNECTED : BaseErrorCode.CONN_STATE_DISCONNECTED;
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // A failed discovery leaves the flag false, so openWithAddress waits out its budget
            // and returns OPEN_ERROR_TIMEOUT.
            signal(() -> servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            signal(() -> operationDone = true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            signal(() -> operationDone = true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // The value is taken on the callback thread before signal takes the lock.
            byte[] value = characteristic.getValue();
            signal(() -> readValue = status == BluetoothGatt.GATT_SUCCESS && value != null ? value : new byte[0]);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            signal(() -> {
                // Notifications are kept only while a transCommand waits for its reply.
                if (dataStatus == DataStatus.DATA_WAIT_REQUEST && NOTIFY_UUID.equals(characteristic.getUuid())) {
                    reply.write(value, 0, value.length);
                    byte[] data = reply.toByteArray();
                    // Complete once the header and all declared bytes have come: a header of 00 1E
                    // declares 30 bytes, so 32 are needed, a 20-byte and then a 12-byte
                    // notification.
                    if (data.length >= 2 && data.length >= replyLength(data) + 2) {
                        dataStatus = DataStatus.DATA_SUCCESS;
                    }
                }
            });
        }
    };
}
