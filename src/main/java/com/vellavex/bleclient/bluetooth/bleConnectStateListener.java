/*
 * Receives every connection change BleClient reports, including timeouts as status 133.
 */
package com.vellavex.bleclient.bluetooth;

import android.bluetooth.BluetoothGatt;

public interface bleConnectStateListener
{
    void onConnectStateChanged(BluetoothGatt gatt, int status, int newState);
}
