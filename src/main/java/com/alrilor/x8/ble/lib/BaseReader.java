/*
 * Adapts IBaseReader by passing each call and its arguments straight to the BleManager got from
 * BleManager.getInstance, returning its results unchanged; no state is kept beyond that manager.
 */
package com.alrilor.x8.ble.lib;

import android.content.Context;

public class BaseReader  implements IBaseReader {
    /**
     * Public and non-final, so replacing it redirects every later call.
     */
    public BleManager mBLEManage = null;

    public BaseReader(Context context) {
        mBLEManage = BleManager.getInstance(context);
    }

    @Override
    public void close() {
        mBLEManage.close();
    }

    @Override
    public String getBatteryLevel(long timeout) {
        return mBLEManage.getBatteryLevel(timeout);
    }

    @Override
    public boolean isOpened() {
        return mBLEManage.isOpened();
    }

    @Override
    public int openWithAddress(String address, long timeout) {
        return mBLEManage.openWithAddress(address, timeout);
    }

    @Override
    public int transCommand(byte[] cmd, int cmdLen, byte[] response, long timeout) {
        return mBLEManage.transCommand(cmd, cmdLen, response, timeout);
    }
}
