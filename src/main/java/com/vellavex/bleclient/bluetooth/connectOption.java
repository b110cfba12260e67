/*
 * Holds one queued connection request, a MAC address plus the autoConnect flag for connectGatt;
 * BleClient stores these in connLists and replays them in order.
 */
package com.vellavex.bleclient.bluetooth;

public class connectOption
{
    private String mac;
    private boolean autoConnect;

    public connectOption()
    {

    }

    public connectOption(String mac, boolean auto)
    {
        this.mac = mac;
        this.autoConnect = auto;
    }

    public String getMac()
    {
        return mac;
    }

    public void setMac(String mac)
    {
        this.mac = mac;
    }

    public boolean isAutoConnect()
    {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect)
    {
        this.autoConnect = autoConnect;
    }
}
