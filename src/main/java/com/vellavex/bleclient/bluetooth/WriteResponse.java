/*
 * Receives onCharacteristicWrite results from BleClient, posted to the UI through Run.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * 发送指令回调
 */

public interface WriteResponse
{
    void onResponse(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
