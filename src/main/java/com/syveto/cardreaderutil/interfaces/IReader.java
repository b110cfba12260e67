/*
 * Card operations returning nothing directly; each except showToast passes its result to an
 * IDataListener, with APDUs given as hex strings.
 */
package com.syveto.cardreaderutil.interfaces;

/**
 * 解释    读卡器--卡的操作接口
 */
public interface IReader {

    void connect(String address, IDataListener listener);

    void sendApdu(String cmdHex, IDataListener listener);

    void getSlotState(IDataListener listener);

    void cardPowerOn(IDataListener listener);

    void cardPowerOff(IDataListener listener);

    void showToast(String cont);
}
