/*
 * Adapts a vendor CardReader to IReader, where each reader call returns its result code directly.
 * Each method turns that code into a string for the listener and, through checkResult or the
 * switch in connect, into a toast. Power-on writes the card's reply bytes as hex into the shared
 * dataMap under cardSerialNumber, or sets readFlag to false on failure. Every method except
 * connect and showToast needs an opened reader; when isConnected fails, it only shows a toast and
 * never calls the listener.
 */
package com.syveto.cardreaderutil.X8;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.Toast;

import com.syveto.cardreaderutil.enums.APDU;
import com.syveto.cardreaderutil.enums.ReadCardState;
import com.syveto.cardreaderutil.interfaces.IDataListener;
import com.syveto.cardreaderutil.interfaces.IReader;
import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.util.HexDump;
import com.alrilor.x8.hangzhou.citizencard.CardReader;
import com.alrilor.x8.hangzhou.citizencard.ErrorCode;

import java.util.Map;

public class X8Reader implements IReader {
    private String TAG = "X8Reader";

    private CardReader mCardReader = null;
    private BluetoothAdapter mBluetoothAdapter; // 蓝牙适配器
    private BluetoothDevice currentDevice;
    private Activity activity;
    private Map<String, String> dataMap;

    /**
     * dataMap is kept by reference, so entries written here are visible to the caller that passed
     * it in.
     */
    public X8Reader(CardReader mCardReader, Activity activity, Map<String, String> dataMap) {
        this.mCardReader = mCardReader;
        this.activity = activity;
        this.dataMap = dataMap;
    }

    @Override
    public void connect(String address, IDataListener listener) {
        int code = mCardReader.openWithAddress(address);
        // The listener gets the plain strings success or error here, not ReadCardState values. A
        // toast follows for every code, success included, and unlisted codes fall to the generic
        // failure message.
        if (code == ErrorCode.OPEN_ERROR_SUCCESS) {
            listener.onReceivData("success");
        } else {
            listener.onReceivData("error");
        }
        switch (code) {
            case ErrorCode.OPEN_ERROR_INIT:
                showToast("初始化错误");
                break;
            case ErrorCode.OPEN_ERROR_BLUETOOTH_OFF:
                showToast("蓝牙未开启");
                break;
            case ErrorCode.OPEN_ERROR_INVALID_ADDRESS:
                showToast("蓝牙地址无效");
                break;
            case ErrorCode.OPEN_ERROR_GET_REMOTE_DEVICE:
                showToast("无法根据地址获取蓝牙设备");
                break;
            case ErrorCode.OPEN_ERROR_TIMEOUT:
                showToast("连接超时");
                break;
            case ErrorCode.OPEN_ERROR_REQUEST_FINDSERVICE:
                showToast("发起寻找服务请求失败");
                break;
            case ErrorCode.OPEN_ERROR_REQUEST_CONNECT:
                showToast("发起连接请求失败");
                break;
            case ErrorCode.OPEN_ERROR_SUCCESS:
                showToast("连接成功");
                break;
            default:
                showToast("连接失败");
                break;
        }
    }

    @Override
    public void cardPowerOn(IDataListener listener) {
        if (!isConnected()) {
            return;
        }
        ByteResult powerOnByteObject = new ByteResult();
        // The reader fills powerOnByteObject with the power-on reply, whose bytes are stored as
        // the hex card serial number.
        int i = mCardReader.icCpuCardPowerOn(powerOnByteObject);
        if (i == ErrorCode.OP_OK) {
            dataMap.put("cardSerialNumber", HexDump.toHexString(powerOnByteObject.byteArr));
            listener.onReceivData(ReadCardState.SUCCESS.getState());
        } else {
            listener.onReceivData(ReadCardState.ERROR.getState());
            checkResult(i);
            // readFlag is only written on failure; a success leaves any earlier value in place.
            dataMap.put("readFlag", "false");
        }
    }

    @Override
    public void cardPowerOff(IDataListener listener) {
        if (!isConnected()) {
            return;
        }
        int i = mCardReader.icCpuCardPowerOff();
        if (i == ErrorCode.OP_OK) {
            // Like connect, this reports the plain strings success or error rather than
            // ReadCardState values.
            listener.onReceivData("success");
        } else {
            listener.onReceivData("error");
            checkResult(i);
        }
    }

    @Override
    public void getSlotState(IDataListener listener) {
        // Goes through sendApdu, so the connection and hex checks apply and the reply arrives as
        // hex.
        sendApdu(APDU.SOLT_STATE_X8.getValue(), listener);
    }

    @Override
    public void sendApdu(String apdu, IDataListener dataListener) {
        // An empty, odd-length or non-hex APDU is dropped with no toast and no listener call.
        if (!isConnected() || !checkHexString(apdu)) {
            return;
        }
        ByteResult apduByteObject = new ByteResult();
        int i = mCardReader.icCpuCardAPDU(HexDump.hexStringToByteArray(apdu), apduByteObject);
        if (i == ErrorCode.OP_OK) {
            dataListener.onReceivData(HexDump.toHexString(apduByteObject.byteArr));
        } else {
            checkResult(i);
            // The toast for the failure code is shown before the listener receives ERROR.
            dataListener.onReceivData(ReadCardState.ERROR.getState());
        }
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void checkResult(int code) {
        switch (code) {
            case ErrorCode.ORDER_EXCHANGE_INVALID_PARAM:
                showToast("参数错误");
                break;
            case ErrorCode.ERROR_NOCARD:
                showToast("无卡");
                break;
            case ErrorCode.ERROR_OP:
                showToast("操作失败");
                break;
            case ErrorCode.OP_OK:
                showToast("操作成功");
                break;
            case ErrorCode.ORDER_EXCHANGE_TIMEOUT:
                showToast("指令超时");
                break;
            // Unlisted codes show nothing. OP_OK has a message, although the callers here only
            // pass codes other than OP_OK.
            default:
        }
    }

    public boolean isConnected() {
        // Shows a toast as a side effect whenever the reader is not open.
        if (!mCardReader.isOpened()) {
            showToast("未连接设备");
            return false;
        }
        return true;
    }

    public boolean checkHexString(String str) {
        // For example, 00A4 passes, 0A4 fails on odd length and 0G fails on the character G; upper
        // and lower case hex letters are both accepted.
        if (str.length() == 0 || str.length() % 2 != 0) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (('0' > charAt || charAt > '9') && ('a' > charAt || charAt > 'f') && ('A' > charAt || charAt > 'F')) {
                return false;
            }
        }
        return true;
    }
}
