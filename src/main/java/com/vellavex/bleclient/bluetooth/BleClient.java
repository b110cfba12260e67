/*
 * Wraps Android BLE scanning, connection and GATT operations for several peripherals keyed by MAC
 * address, with one gattCallback forwarding results to listener fields. A connection counts as
 * established only after service discovery succeeds. Only then is its BluetoothGatt kept in
 * gattList, which read, write, notify and rssi calls look up by address. Connections run one at a
 * time: while isConnecting is set, further requests queue in connLists, and lastConnect starts
 * them once the current attempt succeeds or times out. Each response type has a single slot, so
 * the latest caller receives such results for every device.
 */
package com.vellavex.bleclient.bluetooth;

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
import android.os.Handler;
import android.util.Log;

import com.vellavex.bleclient.bluetooth.util.BleContecxt;
import com.vellavex.bleclient.handler.Run;
import com.vellavex.bleclient.handler.runable.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BleClient
{
    private bleConnectStateListener connectListener;//连接状态监听
    //正在搜索
    private boolean mScanning;
    //蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;
    //停止扫描的任务
    Runnable stopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Ends a timed scan; scanLeDevice posts it, and stopScan removes it so that a manual
            // stop leaves no second stop pending.
            stopScan();
        }
    };
    //主线程
    private Handler mHandler;
    //gatt集合, changed on the Bluetooth callback thread and read on the caller's
    private List<BluetoothGatt> gattList = new CopyOnWriteArrayList<>();
    //连接超时
    private int timeOut = 30000;
    //连接超时检测定时器
    private Timer timer;
    /**
     * MACs whose next ordinary disconnect is closed without being reported; an entry is also
     * dropped when that device finishes service discovery.
     */
    private List<String> unListens = new ArrayList<>();
    /**
     * First-in, first-out list of connection requests made while another attempt was in progress;
     * lastConnect starts them in order.
     */
    private List<connectOption> connLists = new ArrayList<>();
    /**
     * True from the start of a connect until its services are discovered or its timeout fires; the
     * status-133 and plain disconnect callbacks leave it set.
     */
    private boolean isConnecting;

    /**
     * The Handler binds to the calling thread's Looper, so the client must be built on a thread
     * that has one, and scan timeouts run there. The adapter is only set when context is non-null,
     * and scanning and connecting use it directly.
     */
    public BleClient(Context context)
    {
        this.mHandler = new Handler();

        if(context != null)
        {
            Context applicationContext = context.getApplicationContext();
            BleContecxt.set(applicationContext);
            BluetoothManager bluetoothManager = (BluetoothManager)applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    public void setConnectStateChangeListener(bleConnectStateListener connectListener)
    {
        this.connectListener = connectListener;
    }

    public void setConnectTimeOut(int mill)
    {
        // Values under 8000 ms are ignored and the current value stays; for example 5000 leaves
        // the 30000 default in place, while 10000 replaces it.
        if(mill >= 8000)
        {
            timeOut = mill;
        }
    }

    /**
     * 开始搜索设备
     *
     * @param scanTime 搜索时间
     * @param response 搜索回调
     */
    public void startScan(int scanTime, SearchResponse response)
    {
        if(response == null)
            throw new NullPointerException("SearchResponse can not be null");

        // A scan already running is stopped first, which removes its pending stopRunnable and
        // posts onSearchStoped, so only one timed scan is active at a time.
        if(mScanning)
        {
            mScanning = false;
            stopScan();
        }

        this.searchResponse = response;
        // The started callback is posted before the scan begins, and goes to this scan's response.
        Run.onUiAsync(new Action()
        {
            @Override
            public void call()
            {
                response.onSearchSatrted();
            }
        });
        scanLeDevice(true, scanTime);
    }

    /**
     * 停止搜索设备
     */
    public void stopScan()
    {
        scanLeDevice(false, 0);
        // Cancels the pending timed stop so it cannot fire later, in the middle of a scan started
        // afterwards.
        mHandler.removeCallbacks(stopRunnable);

        // The scan that stops is told, even when startScan sets a new response before this runs.
        final SearchResponse response = searchResponse;
        if(response != null)
        {
            Run.onUiAsync(new Action()
            {
                @Override
                public void call()
                {
                    response.onSearchStoped();
                }
            });
        }
    }

    /**
     * 搜索设备
     *
     * @param enable true 搜索
     * @param time   搜索时间
     */
    private void scanLeDevice(final boolean enable, int time)
    {
        if(enable)
        {
            // The stop is scheduled before scanning starts; with a scanTime of 0 the stop runs as
            // soon as the handler's thread is free.
            mHandler.postDelayed(stopRunnable, time);
            mScanning = true;
            bluetoothAdapter.startLeScan(mLeScanCallback);
        }
        else
        {
            mScanning = false;
            bluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Runs for every scan result; each device is posted to the UI and passed on without
            // filtering by address.
            if(searchResponse != null)
            {
                Run.onUiAsync(new Action()
                {
                    @Override
                    public void call()
                    {
                        searchResponse.onDeviceFounded(device);
                    }
                });
            }
            else
            {
                Log.e("BleClient", "You are not set searchResponse");
            }
        }
    };

    /**
     * Starts the oldest queued request when nothing is connecting. connect sets isConnecting at
     * once, so the entry is not queued again, and the head is removed afterwards. For example,
     * with queue [A, B], A starts and B waits for A's success or timeout.
     */
    private void lastConnect()
    {
        if(!isConnecting && connLists.size()>0)
        {
            connectOption op = connLists.get(0);
            connect(op.getMac(), op.isAutoConnect());
            connLists.remove(0);
        }
    }

    /**
     * 连接设备
     *
     * @param mac mac
     */
    public void connectDevice(final String mac)
    {
        connect(mac, false);
    }

    /**
     * Either queues the request or starts it. Any stored BluetoothGatt for this MAC is closed and
     * dropped first, so one handle per address is kept. The new gatt is not stored here; it enters
     * gattList only on successful service discovery.
     */
    private void connect(final String mac, boolean autoConnect)
    {
        if(isConnecting)
        {
            connLists.add(new connectOption(mac, autoConnect));
        }
        else
        {
            isConnecting = true;
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
            BluetoothGatt oldGatt = getGatt(mac);
            if(oldGatt != null)
            {
                oldGatt.disconnect();
                oldGatt.close();
                gattList.remove(oldGatt);
            }
            final BluetoothGatt bluetoothGatt = device.connectGatt(BleContecxt.get(), autoConnect, gattCallback);

            // Only one attempt is in flight, so the previous attempt's timer can be cancelled and
            // replaced.
            if(timer != null)
            {
                timer.cancel();
            }
            timer = new Timer();
            // Started for every attempt and cancelled only in onServicesDiscovered. A 133
            // disconnect or a failed discovery leaves it running, and its firing is what clears
            // isConnecting and starts the next queued request.
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // If gattList holds the MAC, services were discovered; otherwise the attempt
                    // is treated as failed. This check also runs after the 133 branch has already
                    // reported, so the listener can hear a disconnect twice.
                    if(getGatt(mac) == null)
                    {
                        if(bluetoothGatt != null)
                        {
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                        }

                        Run.onUiAsync(new Action()
                        {
                            @Override
                            public void call()
                            {
                                if(connectListener != null)
                                {
                                    // The timeout is reported with status 133 and
                                    // STATE_DISCONNECTED, the same values the 133 branch of
                                    // gattCallback passes on.
                                    connectListener.onConnectStateChanged(bluetoothGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                                }
                                else
                                {
                                    Log.e("BleClient", "You are not set connectListener");
                                }
                                // Clearing the flag and dequeuing run through Run on the UI, the
                                // same path the success case uses.
                                isConnecting = false;
                                lastConnect();
                            }
                        });
                    }
                }
            }, timeOut);
        }

    }

    /**
     * 不管手机上的未连接回调
     *
     * @param mac mac
     */
    public void unRegisterConnectListener(String mac)
    {
        // Marks a MAC so that its next ordinary disconnect closes the gatt without notifying the
        // listener; adding it twice has the same effect as once.
        if(!unListens.contains(mac))
            unListens.add(mac);
    }

    /**
     * 断开连接
     *
     * @param mac mac
     */
    public void disconnectPeripheral(String mac)
    {
        // Only requests the disconnect and forgets the handle; close happens in
        // onConnectionStateChange when the disconnected state arrives. An unknown MAC does
        // nothing.
        BluetoothGatt gatt = getGatt(mac);
        if(gatt != null)
        {
            gatt.disconnect();
            if(gattList.contains(gatt))
            {
                gattList.remove(gatt);
            }
        }
    }

    /**
     * 断开全部
     */
    public void disconnectAll()
    {
        //disconnectPeripheral 会从 gattList 中移除，故遍历副本
        List<BluetoothGatt> gatts = new ArrayList<>(gattList);
        for(int i=0; i<gatts.size(); i++)
        {
            disconnectPeripheral(gatts.get(i).getDevice().getAddress());
        }
    }


    private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            super.onConnectionStateChange(gatt, status, newState);
            final String mac = gatt.getDevice().getAddress();

            // Three cases are handled: an ordinary disconnect, a new connection, and a disconnect
            // with status 133, which also drops the handle from gattList. Other states fall
            // through with no action.
            if(status != 133 && newState == BluetoothGatt.STATE_DISCONNECTED)
            {
                // The handle is closed and dropped from gattList before the listener hears of it.
                Run.onUiSync(new Action()
                {
                    @Override
                    public void call()
                    {
                        gatt.close();
                        gattList.remove(gatt);
                    }
                });

                //主动去掉监听
                if(unListens.contains(mac))
                {
                    unListens.remove(mac);
                    return;
                }

                Run.onUiSync(new Action()
                {
                    @Override
                    public void call()
                    {
                        if(connectListener != null)
                        {
                            connectListener.onConnectStateChanged(gatt, status, newState);

                        }
                        else
                        {
                            Log.e("BleClient", "You are not set connectListener");
                        }
                    }
                });

            }
            else if(newState == BluetoothGatt.STATE_CONNECTED)
            {

                // The connection is not reported yet; the listener hears STATE_CONNECTED only from
                // onServicesDiscovered.
                boolean bDiscover = gatt.discoverServices();
                if(!bDiscover)
                {
                    Log.e("BleClient", String.format("device %s discoverServices failed", mac));
                }
            }
            else if(status==133 && newState==BluetoothGatt.STATE_DISCONNECTED)
            {
                // Status 133 is treated as a failed link: the handle is disconnected, closed and
                // dropped before the listener is told, and the unListens mute is not applied.
                Run.onUiSync(new Action()
                {
                    @Override
                    public void call()
                    {
                        gatt.disconnect();
                        gatt.close();
                        if(gattList.contains(gatt))
                            gattList.remove(gatt);
                        if(connectListener != null)
                        {
                            connectListener.onConnectStateChanged(gatt, status, newState);
                        }
                        else
                        {
                            Log.e("BleClient", "You are not set connectListener");
                        }
                    }
                });
            }

        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            final String mac = gatt.getDevice().getAddress();

            if(status == BluetoothGatt.GATT_SUCCESS)
            {
                // A successful connect clears any mute left from before, so later disconnects of
                // this device are reported.
                if(unListens.contains(mac))
                {
                    unListens.remove(mac);
                }

                // Discovery finished in time, so the connect timeout must not fire.
                if(timer != null)
                    timer.cancel();

                // A gatt not yet stored replaces any other handle for the same address, keeping
                // one entry per MAC.
                if(!gattList.contains(gatt))
                {
                    BluetoothGatt old = getGatt(gatt.getDevice().getAddress());
                    if(old != null)
                    {
                        old.disconnect();
                        old.close();
                        gattList.remove(old);
                    }
                    gattList.add(gatt);
                }
            }
            else
            {
                // Failed discovery reports nothing and leaves isConnecting set; the connect timer
                // then reports the failure and moves the queue on.
                return;
            }

            Run.onUiSync(new Action()
            {
                @Override
                public void call()
                {
                    if(connectListener != null)
                    {
                        // Reported as GATT_SUCCESS with STATE_CONNECTED, whatever status the
                        // connection callback carried.
                        connectListener.onConnectStateChanged(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    }
                    else
                    {
                        Log.e("BleClient", "You are not set connectListener");
                    }

                    // Only at this point can the next queued connection start.
                    isConnecting = false;
                    lastConnect();
                }
            });

        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Posted to the UI; whichever ReadCharacterResponse was passed last to read receives
            // results for every device.
            Run.onUiAsync(new Action()
            {
                @Override
                public void call()
                {
                    if(readResponse != null)
                    {
                        readResponse.onResponse(gatt, characteristic, status);
                    }
                    else
                    {
                        Log.e("BleClient", "You are not set readResponse");
                    }
                }
            });

        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Posted to the UI and given to the last WriteResponse passed to either send method,
            // whichever device wrote.
            Run.onUiAsync(new Action()
            {
                @Override
                public void call()
                {
                    if(writeResponse != null)
                    {
                        writeResponse.onResponse(gatt, characteristic, status);
                    }
                    else
                    {
                        Log.e("BleClient", "You are not set writeResponse");
                    }
                }
            });

        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Unlike the other callbacks, this one calls the listener directly on the thread the
            // framework uses for gattCallback, not through Run, so NotifyResponse code cannot
            // assume the UI thread.
            if(notifyResponse != null)
            {
                notifyResponse.onNotify(gatt, characteristic);
            }
            else
            {
                Log.e("BleClient", "You are not set notifyResponse");
            }

        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Posted to the UI and passed to the ReadRssiResponse set by the most recent readRssi
            // call.
            Run.onUiAsync(new Action()
            {
                @Override
                public void call()
                {
                    if(rssiResponse != null)
                    {
                        rssiResponse.onResponse(gatt, rssi, status);
                    }
                    else
                    {
                        Log.e("BleClient", "You are not set rssiResponse");
                    }
                }
            });

        }
    };

    /**
     * A single slot shared by all devices; readRssi replaces it even when the MAC has no stored
     * gatt.
     */
    private ReadRssiResponse rssiResponse;

    /**
     * 读信号值
     *
     * @param mac mac
     * @param res 回调
     */
    public void readRssi(String mac, ReadRssiResponse res)
    {
        rssiResponse = res;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt != null)
        {
            boolean bRead = gatt.readRemoteRssi();
            if(!bRead)
                Log.e("BleClient", "read rssi failed");
        }
    }

    /**
     * Searches gattList in order, comparing address strings, and returns the first match or null.
     * Only devices whose services were discovered are found, so calls made before that point log
     * and return.
     */
    public BluetoothGatt getGatt(String mac)
    {
        BluetoothGatt gatt = null;
        for(BluetoothGatt item : gattList)
        {
            if(item.getDevice().getAddress().equals(mac))
            {
                gatt = item;
                break;
            }
        }
        return gatt;
    }

    /**
     * Each slot is overwritten by the method that takes it and serves every device, so an earlier
     * caller stops receiving results once another call replaces its listener.
     */
    private SearchResponse searchResponse;
    private ReadCharacterResponse readResponse;
    private WriteResponse writeResponse;
    private NotifyResponse notifyResponse;

    /**
     * notify 订阅服务
     *
     * @param mac  mac
     * @param service serviceUUID
     * @param character 订阅的character
     * @param notifyResponse delegate
     */
    public void notify(String mac, UUID service, UUID character, NotifyResponse notifyResponse)
    {
        this.notifyResponse = notifyResponse;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt == null)
        {
            Log.e("BleClient", "gatt==null while notify");
            return;
        }

        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;
        try
        {
            // getService and getCharacteristic return null for what the device lacks; the
            // NullPointerException that follows is caught here, and the method logs and returns.
            mBluetoothGattService = gatt.getService(service);
            characteristic = Objects.requireNonNull(mBluetoothGattService.getCharacteristic(character));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BleClient", "getCharacteristic failed");
            return;
        }

        // Enabling notification locally only lets Android deliver changes to
        // onCharacteristicChanged; the peripheral starts sending once the configuration descriptor
        // below is written.
        boolean bRegister = gatt.setCharacteristicNotification(characteristic, true);
        if(!bRegister)
        {
            Log.e("BleClient", String.format("setCharacteristicNotification failed"));
        }
        else
        {
            // The standard Client Characteristic Configuration descriptor UUID from the Bluetooth
            // specification.
            UUID descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptor);
            if(clientConfig == null)
            {
                Log.e("BleClient", String.format("getDescriptor for notify null!"));
            }
            else
            {
                byte[] v = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                boolean bSetValue = clientConfig.setValue(v);
                if(!bSetValue)
                {
                    Log.e("BleClient", String.format("setValue for notify descriptor failed!"));
                }
                else
                {
                    // writeDescriptor queues a GATT operation, and Android runs these one at a
                    // time, so a false return can mean another request is still outstanding.
                    boolean bWrite = gatt.writeDescriptor(clientConfig);
                    if(!bWrite)
                    {
                        Log.e("BleClient", String.format("writeDescriptor for notify failed"));
                    }
                    else
                    {
                        Log.e("BleClient", String.format("setCharacteristicNotification success"));
                    }
                }
            }
        }
    }

    /**
     * indicate订阅服务
     *
     * @param mac  mac
     * @param service userService
     * @param character 订阅的character
     * @param response 回调
     */
    public void indicate(String mac, UUID service, UUID character, NotifyResponse response)
    {
        // Indications arrive through the same onCharacteristicChanged path, so they are delivered
        // to this NotifyResponse, which replaces any listener set by notify.
        notifyResponse = response;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt == null)
        {
            Log.e("BleClient", "gatt==null while indicate");
            return;
        }

        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;
        try
        {
            mBluetoothGattService = gatt.getService(service);
            characteristic = Objects.requireNonNull(mBluetoothGattService.getCharacteristic(character));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BleClient", "getCharacteristic failed");
            return;
        }

        boolean bRegister = gatt.setCharacteristicNotification(characteristic, true);
        if(!bRegister)
        {
            Log.e("BleClient", String.format("setCharacteristicNotification indicate failed"));
        }
        else
        {
            UUID descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptor);
            if(clientConfig == null)
            {
                Log.e("BleClient", String.format("getDescriptor for indicate null!"));
            }
            else
            {
                // The steps match notify, except the descriptor gets the indication value, under
                // which the peripheral expects an acknowledgement for each value.
                byte[] v = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                boolean bSetValue = clientConfig.setValue(v);
                if(!bSetValue)
                {
                    Log.e("BleClient", String.format("setValue for indicate descriptor failed!"));
                }
                else
                {
                    boolean bWrite = gatt.writeDescriptor(clientConfig);
                    if(!bWrite)
                    {
                        Log.e("BleClient", String.format("writeDescriptor for indicate failed"));
                    }
                    else
                    {
                        Log.e("BleClient", String.format("setCharacteristicNotification indicate success"));
                    }
                }
            }
        }
    }

    /**
     * 发送指令
     *
     * @param mac  mac
     * @param service userService
     * @param character 写入的character
     * @param response 回调
     */
    public void sendDataToPeripheral(String mac, UUID service, UUID character, byte[] datas, WriteResponse response)
    {
        writeResponse = response;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt == null)
        {
            Log.e("BleClient", "gatt==null while write");
            return;
        }

        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;
        try
        {
            mBluetoothGattService = gatt.getService(service);
            characteristic = Objects.requireNonNull(mBluetoothGattService.getCharacteristic(character));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BleClient", "getCharacteristic failed");
            return;
        }

        // A failed setValue is only logged, and the write still goes ahead with whatever value the
        // characteristic held.
        boolean bSetV = characteristic.setValue(datas);
        if(!bSetV)
        {
            Log.e("BleClient", "characteristic setValue failed while writeCharacteristic");
        }

        // The peripheral acknowledges the write, even when sendDataToPeripheralNoRsp has set
        // the other type on this characteristic before.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean bWrite = gatt.writeCharacteristic(characteristic);
        if(!bWrite)
        {
            Log.e("BleClient", "writeCharacteristic failed");
        }
    }

    /**
     * 发送指令 无响应
     *
     * @param mac  mac
     * @param service userService
     * @param character 写入的character
     * @param response 回调
     */
    public void sendDataToPeripheralNoRsp(String mac, UUID service, UUID character, byte[] datas, WriteResponse response)
    {
        writeResponse = response;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt == null)
        {
            Log.e("BleClient", "gatt==null while writeNoRsp");
            return;
        }

        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;
        try
        {
            mBluetoothGattService = gatt.getService(service);
            characteristic = Objects.requireNonNull(mBluetoothGattService.getCharacteristic(character));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BleClient", "getCharacteristic failed");
            return;
        }

        boolean bSetV = characteristic.setValue(datas);
        if(!bSetV)
        {
            Log.e("BleClient", "characteristic setValue failed while writeNoRsp");
        }

        // With this type the peripheral sends no acknowledgement for the write.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        boolean bWrite = gatt.writeCharacteristic(characteristic);
        if(!bWrite)
        {
            Log.e("BleClient", "writeNoRsp failed");
        }
    }

    /**
     * 读取指定特征信息
     *
     * @param mac  mac
     * @param service userService
     * @param character 读取的character
     * @param response 回调
     */
    public void read(String mac, UUID service, UUID character, ReadCharacterResponse response)
    {
        readResponse = response;
        BluetoothGatt gatt = getGatt(mac);
        if(gatt == null)
        {
            Log.e("BleClient", "gatt==null while read");
            return;
        }

        BluetoothGattService mBluetoothGattService;
        BluetoothGattCharacteristic characteristic;
        try
        {
            mBluetoothGattService = gatt.getService(service);
            characteristic = Objects.requireNonNull(mBluetoothGattService.getCharacteristic(character));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e("BleClient", "getCharacteristic failed");
            return;
        }

        // The value arrives later in onCharacteristicRead and is passed to the
        // ReadCharacterResponse stored at the top of this method.
        boolean bRead = gatt.readCharacteristic(characteristic);
        if(!bRead)
        {
            Log.e("BleClient", "readCharacteristic failed");
        }
    }
}
