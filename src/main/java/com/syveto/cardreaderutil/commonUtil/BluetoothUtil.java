/*
 * Finds nearby Bluetooth LE card readers and lets the user pick one from a dialog. The expected
 * order is initBLE to get the manager and adapter, then initBleDeviceDialog to build the
 * single-choice dialog over deviceList, then scanLeDevice. The scan callback adds each newly seen
 * reader whose name starts with X8 or MT531 and opens the dialog. Tapping a row records
 * selectDevice and stops the scan, and the connect button passes that device to the
 * OnSelectListener; list changes are made on the UI thread.
 */
package com.syveto.cardreaderutil.commonUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syveto.cardreaderutil.adapter.DevicesListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothUtil {

    /**
     * Request code passed to startActivityForResult, so the activity's onActivityResult can tell
     * the enable-Bluetooth reply apart from other results.
     */
    public static final int REQUEST_OPEN_BT_CODE = 1;
    public static final String NOT_CONNECT = "There is no connection to the device";
    public static final String HEX_STRING_FORMAT_ERROR = "Hex string format error";

    private Activity activity;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keyed by device address, so the scan callback adds each reader only once even though a scan
     * reports the same device many times.
     */
    private HashMap<String, BluetoothDevice> deviceMap;
    /**
     * The dialog's adapter holds this same list, so adds and clears here change its rows after
     * notifyDataSetChanged; dialog row positions index into it.
     */
    private ArrayList<BluetoothDevice> deviceList = null;
    private DevicesListAdapter mDevicesListAdapter;
    private Dialog mDialog;
    /**
     * Null until a row is tapped.
     */
    private BluetoothDevice selectDevice;
    private Handler mHandler;

    private static final long SCAN_PERIOD = 10000;//10 seconds



    public BluetoothUtil(Activity activity, OnSelectListener onSelectListener) {
        this.activity = activity;
        this.deviceList = new ArrayList<>();
        this.mHandler = new Handler(Looper.getMainLooper());

        deviceMap = new HashMap<>();
        mDevicesListAdapter = new DevicesListAdapter(activity, android.R.layout.select_dialog_singlechoice, deviceList);
        this.onSelectListener = onSelectListener;
    }

    public void requestEnableBluetooth() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableBtIntent, REQUEST_OPEN_BT_CODE);
    }


    /**
     * Returns false when the device lacks the Bluetooth LE feature or when the manager or adapter
     * cannot be obtained. Both are cached in fields, so later calls reuse them. Whether Bluetooth
     * is switched on is not checked here; isEnabled and requestEnableBluetooth cover that.
     */
    public boolean initBLE() {
        boolean isSuccess = true;

        // Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            isSuccess = false;
        } else {
            // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (mBluetoothManager == null) {
                isSuccess = false;
            } else {
                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                }
                if (mBluetoothAdapter == null) {
                    isSuccess = false;
                }
            }
        }


        return isSuccess;
    }

    // Whether Bluetooth is currently enabled.
    public boolean isEnabled() {

        if (mBluetoothManager == null || mBluetoothAdapter == null) {
            return false;
        } else {
            return mBluetoothAdapter.isEnabled();
        }
    }

    /**
     * Returns false without scanning when there is no adapter from initBLE or Bluetooth is off.
     * Otherwise earlier results are cleared first so readers can be listed again, and
     * startLeScan's result is returned. The scan runs until stopLeDevice is called, which the
     * dialog's handlers do.
     */
    public boolean scanLeDevice() {

        boolean isSuccess = false;

        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            isSuccess = false;
        } else {
            deviceMap.clear();
            deviceList.clear();
            isSuccess = mBluetoothAdapter.startLeScan(mLeScanCallback);
        }


        return isSuccess;
    }

    public void stopLeDevice() {

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * initBleDeviceDialog must have run, and its posted task executed, before this is called,
     * because mDialog is created there. Opening the dialog drops any earlier selection.
     */
    public void showDialog() {
        if (!mDialog.isShowing()) {

            selectDevice = null;

            mDialog.show();
        }


    }

    /**
     * The dialog is built inside runOnUiThread, so when this is called off the UI thread mDialog
     * is only assigned once that task runs; scanning should start after that. Touching outside
     * does not cancel it; the back key does, and the cancel listener then stops the scan.
     */
    public void initBleDeviceDialog() {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mDialog = new AlertDialog.Builder(activity)
                        .setTitle("请选择读卡器")
                        .setSingleChoiceItems(mDevicesListAdapter, -1, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface d, int which) {
                                        stopLeDevice();//停止扫描
                                        // which is the row position, and rows follow deviceList
                                        // order, so this picks the tapped device.
                                        selectDevice = deviceList.get(which);
                                    }
                                }
                        ).setPositiveButton("连接", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface d, int which) {

                                stopLeDevice();//停止扫描

                                // If no row has been tapped, the listener is not called.
                                if (selectDevice != null) {

                                    if (onSelectListener != null && selectDevice != null) {
                                        onSelectListener.onSelect(selectDevice);
                                    }

                                    if (selectDevice != null) {
                                        d.dismiss();
                                    }

                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface d) {
                                stopLeDevice();//停止扫描
                                d.dismiss();
                            }
                        })
                        .create();

                mDevicesListAdapter.notifyDataSetChanged();
                mDialog.setCanceledOnTouchOutside(false);
            }

        });

    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    String name = device.getName();
                    if (!TextUtils.isEmpty(name)) {

                        if (name.startsWith("X8") || name.startsWith("MT531")) {
                            // Only the first report of each address passes; the map is updated
                            // here at once, while the list add is deferred to the UI thread.
                            if (!deviceMap.containsKey(device.getAddress())) {
                                deviceMap.put(device.getAddress(), device);

                                // The callback may arrive off the UI thread; the adapter's list,
                                // the dialog and the adapter are updated on it.
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        deviceList.add(device);
                                        // The first matching reader opens the dialog; while it
                                        // stays open, later readers only refresh the list, because
                                        // showDialog does nothing when it is already showing.
                                        showDialog();
                                        mDevicesListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            };

    public interface OnSelectListener {
        public abstract void onSelect(BluetoothDevice selectDevice);
    }

    private OnSelectListener onSelectListener;

    /**
     * Returns the device last tapped in the dialog, or null.
     */
    public BluetoothDevice getSelectDevice() {
        return selectDevice;
    }

    /**
     * 判断当前设备是否连接
     *
     * @return
     */
    public boolean isDevicesConnect() {
        // Needs a successful initBLE and a selected device; it matches the selected device's
        // address against the devices currently connected over GATT.
        List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (connectedDevices != null && connectedDevices.size() > 0) {
            for (int i = 0; i < connectedDevices.size(); i++) {
                if (connectedDevices.get(i).getAddress().equals(selectDevice.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }
}
