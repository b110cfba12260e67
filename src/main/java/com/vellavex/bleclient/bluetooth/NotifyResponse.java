/*
 * Receives characteristic changes from BleClient for both notify and indicate subscriptions.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * notify 回调
 */

public interface NotifyResponse
{
    void onNotify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
