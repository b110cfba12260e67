/*
 * Receives scan start, each found device, and scan stop from BleClient.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface SearchResponse
{
    void onSearchSatrted();

    void onDeviceFounded(BluetoothDevice bluetoothDevice);

    void onSearchStoped();
}
