/*
 * Stand-in for the MT531 card reader, a device (see ReaderStandIn). It serves service fee9 with the
 * write characteristic fec7 (write without response) and the notify characteristic fec8 with its
 * 2902 descriptor. It puts together the frames it is sent (02, length, two command bytes, ..., 03,
 * BCC): a 37 43 frame carries an APDU, answered from the card table; any other frame (power on, power
 * off) is looked up in the table whole. Replies are frames of 02, length, the two command bytes, a
 * status byte, data length, data, 03 and BCC.
 */
package stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.alrilor.x8.ble.lib.util.HexDump;

import java.util.UUID;

public class MT531StandIn extends ReaderStandIn {

    public static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fec8-0000-1000-8000-00805f9b34fb");

    public MT531StandIn(Context context, String name, String address, CardTable table) {
        super(context, name, address, table);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE
                        | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        serve(notify, service(SERVICE, new Input(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_WRITE), notify));
    }

    @Override
    protected void take(byte[] bytes) {
        incoming.write(bytes, 0, bytes.length);
        byte[] frame = incoming.toByteArray();
        if (frame.length < 3 || frame.length < ((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) + 5) {
            return;
        }
        incoming.reset();
        String key = HexDump.toHexString(frame);
        if (frame[3] == 0x37 && frame[4] == 0x43) {
            key = HexDump.toHexString(frame, 7, (frame[5] & 0xFF) << 8 | (frame[6] & 0xFF));
        }
        received.add(key);
        byte[] data = HexDump.hexStringToByteArray(table.answer(key));
        byte[] reply = new byte[data.length + 10];
        reply[0] = 0x02;
        reply[1] = (byte) ((data.length + 5) >> 8);
        reply[2] = (byte) (data.length + 5);
        reply[3] = frame[3];
        reply[4] = frame[4];
        reply[6] = (byte) (data.length >> 8);
        reply[7] = (byte) data.length;
        System.arraycopy(data, 0, reply, 8, data.length);
        reply[data.length + 8] = 0x03;
        for (int i = 0; i < reply.length - 1; i++) {
            reply[reply.length - 1] ^= reply[i];
        }
        send(reply);
    }
}
