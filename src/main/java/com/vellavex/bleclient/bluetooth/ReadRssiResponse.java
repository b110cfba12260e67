/*
 * Receives remote RSSI results requested through BleClient.readRssi.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;

public interface ReadRssiResponse
{
    void onResponse(BluetoothGatt gatt, int rssi, int status);
}
