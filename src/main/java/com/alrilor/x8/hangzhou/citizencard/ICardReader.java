/*
 * Declares the calls a card reader object offers, from opening a link by address and closing it,
 * through slot, card, key, input, display and device-memory methods. Every call except close,
 * isOpened and getBatteryLevel returns an int. Those with a ByteResult parameter take it alongside
 * their inputs. getBatteryLevel alone takes a timeout and returns a String.
 */
package com.alrilor.x8.hangzhou.citizencard;

import com.alrilor.x8.ble.lib.ByteResult;

public interface ICardReader
{
    //连接设备
    int openWithAddress(String mac);
    //关闭连接
    void close();
    //连接状态
    boolean isOpened();
    //选择卡槽
    int icSelectSlot(byte slot);
    //读取设备电量
    String getBatteryLevel(int timeout);

    int icAuthentication(byte mode, byte sector);

    int icBeep(long time);

    int icCardInfo(byte type, ByteResult result);

    int icCpuCardAPDU(byte[] apdu, ByteResult response);

    int icCpuCardPowerOff();

    int icCpuCardPowerOn(ByteResult atr);

    int icCreatMacData(byte[] data, ByteResult mac);

    int icDispInfo(byte line, byte column, String text);

    int icGetEnPass(byte keyIndex, byte[] data, ByteResult result);

    int icGetIDCardNum(byte type, ByteResult result);

    int icGetInputPass(byte mode, byte timeout, ByteResult password);

    int icInstallKbKey(byte keyIndex, byte[] key);

    int icLcdClearScreen(byte line);

    int icLoadKey(byte keyType, byte[] key);

    int icPassKeyValue(byte timeout, ByteResult keyValue);

    int icReadDevice(int offset, int length, ByteResult data);

    int icReadMifare(byte block, ByteResult data);

    int icShowInfo(byte mode);

    int icWriteDevice(int offset, byte[] data);
}
