/*
 * Stand-in for a Bluetooth LE card reader, a device, under Robolectric's Bluetooth shadows. It
 * serves its GATT services to each connection, reports the link from its own thread a moment
 * later, registers as GATT-connected, takes each write, answers from the card table (after the
 * time it is given) in notifications of at most 20 bytes from its own thread, keeps the list of
 * commands it received, and can advertise itself to the adapter's scan callbacks.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ReaderStandIn {

    public final List<String> received = new CopyOnWriteArrayList<>();
    public final BluetoothDevice device;
    /** How long the reader takes to answer, in ms: a user at its keypad, say. */
    public volatile long answerAfter;
    protected final CardTable table;
    protected final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final BluetoothManager manager;
    private final ExecutorService ownThread = Executors.newSingleThreadExecutor();
    private BluetoothGattCharacteristic notify;
    private BluetoothGattService[] services;
    private volatile BluetoothGatt gatt;

    protected ReaderStandIn(Context context, String name, String address, CardTable table) {
        this.table = table;
        manager = context.getSystemService(BluetoothManager.class);
        device = manager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            for (BluetoothGattService service : services) {
                shadowOf(g).addDiscoverableService(service);
            }
            shadowOf(g).allowCharacteristicNotification(notify);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            // like a device, the link comes up a moment after it is asked for
            ownThread.execute(() -> {
                pause(100);
                shadowOf(g).notifyConnection(address);
            });
        });
    }

    protected void serve(BluetoothGattCharacteristic notify, BluetoothGattService... services) {
        this.notify = notify;
        this.services = services;
    }

    /** Takes the bytes of one write. */
    protected abstract void take(byte[] bytes);

    protected void send(byte[] reply) {
        final BluetoothGatt g = gatt;
        ownThread.execute(() -> {
            pause(answerAfter);
            for (int pos = 0; pos < reply.length; pos += 20) {
                notify.setValue(Arrays.copyOfRange(reply, pos, Math.min(pos + 20, reply.length)));
                shadowOf(g).getGattCallback().onCharacteristicChanged(g, notify);
            }
        });
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void advertise() {
        BluetoothAdapter adapter = manager.getAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The characteristic the reader is written through: each value set on it reaches take. */
    protected class Input extends BluetoothGattCharacteristic {
        public Input(UUID uuid, int properties) {
            super(uuid, properties, PERMISSION_WRITE);
        }

        @Override
        public boolean setValue(byte[] value) {
            boolean set = super.setValue(value);
            take(value);
            return set;
        }
    }
}
