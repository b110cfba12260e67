/*
 * Stand-in for the X8 card reader, a device (see ReaderStandIn). It serves the X8 service (a write
 * and a notify characteristic) and the battery service with the level it is given. A command and
 * its reply carry their 2-byte length in front; replies come from the card table.
 */
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.alrilor.x8.ble.lib.BleManager;
import com.alrilor.x8.ble.lib.util.HexDump;

public class X8StandIn extends ReaderStandIn {

    public X8StandIn(Context context, String name, String address, CardTable table, int batteryLevel, boolean servesX8) {
        super(context, name, address, table);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BleManager.BATTERY_LEVEL_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[] {(byte) batteryLevel});
        if (servesX8) {
            serve(notify, service(BleManager.SERVICE_UUID, new Input(BleManager.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE), notify),
                    service(BleManager.BATTERY_SERVICE_UUID, level));
        } else {
            serve(notify, service(BleManager.BATTERY_SERVICE_UUID, level));
        }
    }

    @Override
    protected void take(byte[] bytes) {
        incoming.write(bytes, 0, bytes.length);
        byte[] data = incoming.toByteArray();
        int length = data.length < 2 ? -1 : (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        if (length >= 0 && data.length >= length + 2) {
            incoming.reset();
            String command = HexDump.toHexString(data, 2, length);
            received.add(command);
            byte[] reply = HexDump.hexStringToByteArray(table.answer(command));
            byte[] packet = new byte[reply.length + 2];
            packet[0] = (byte) (reply.length >> 8);
            packet[1] = (byte) reply.length;
            System.arraycopy(reply, 0, packet, 2, reply.length);
            send(packet);
        }
    }
}
