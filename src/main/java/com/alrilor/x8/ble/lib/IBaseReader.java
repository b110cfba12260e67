/*
 * Reader operations: open by address with a timeout, exchange command bytes into a caller's
 * response buffer, read battery level, and close.
 */
package com.alrilor.x8.ble.lib;

public interface IBaseReader {

    public void close();

    public String getBatteryLevel(long timeout);

    public boolean isOpened();

    public int openWithAddress(String address, long timeout);

    public int transCommand(byte[] cmd, int cmdLen, byte[] response, long timeout);
}
