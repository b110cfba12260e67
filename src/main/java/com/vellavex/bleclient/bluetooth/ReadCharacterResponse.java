/*
 * Receives onCharacteristicRead results from BleClient, posted to the UI through Run.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 读取指令回调
 */

public interface ReadCharacterResponse
{
    void onResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
