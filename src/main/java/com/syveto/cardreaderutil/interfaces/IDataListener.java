/*
 * Callback a reader operation uses to hand back its result as a string.
 */
package com.syveto.cardreaderutil.interfaces;

/**
 * 蓝牙高频读卡器的回调接口
 */
public interface IDataListener {

    void onReceivData(String data);
}
