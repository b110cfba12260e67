/*
 * Callback shape for indicated values; BleClient.indicate delivers through NotifyResponse instead.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * indicate 回调
 */

public interface IndicateResponse
{
    void onIndicate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
