/*
 * Bridges Cordova calls to a Bluetooth card reader: execute dispatches action strings, and card
 * actions go through a ReaderClient only once isBluetoothReady passes. ACTION_CHECK must come
 * first; it gets location permission where needed, builds the BluetoothUtil, then turns Bluetooth
 * on or scans for devices. When the user picks a device, its name prefix chooses the X8 or MT531
 * reader, and the ReaderClient is built only after that reader reports a successful connection.
 * Permission and enable-Bluetooth results come back through the Cordova callbacks, which resume
 * the same setup.
 */
package com.syveto.cardreaderutil;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.syveto.cardreaderutil.MT531.MT531Reader;
import com.syveto.cardreaderutil.X8.X8Reader;
import com.syveto.cardreaderutil.commonUtil.BluetoothUtil;
import com.syveto.cardreaderutil.commonUtil.Utils;
import com.syveto.cardreaderutil.enums.ReadCardState;
import com.syveto.cardreaderutil.interfaces.IDataListener;
import com.syveto.cardreaderutil.interfaces.IReader;
import com.alrilor.x8.hangzhou.citizencard.CardReader;
import com.vellavex.bleclient.bluetooth.BleClient;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CardReaderPlugin extends CordovaPlugin {

    /**
     * 检测蓝牙并初始化
     */
    private static final String ACTION_CHECK = "ACTION_CHECK";

    private static final String ACTION_ENABLE_BLUETOOTH = "ACTION_ENABLE_BLUETOOTH";

    /**
     * 读二代证或身份证
     */
    private static final String ACTION_READ_CARD_GET_JSON = "ACTION_READ_CARD_GET_JSON";

    /**
     * 卡片信息验证
     */
    private static final String ACTION_CARD_AUTHENTICATE = "ACTION_CARD_AUTHENTICATE";

    /**
     * 获取卡片号
     */
    private static final String ACTION_GET_CARD_SERIAL_NUMBER = "ACTION_GET_CARD_SERIAL_NUMBER";

    /**
     * 写卡
     */
    private static final String ACTION_CARD_WRITE_DATA = "ACTION_CARD_WRITE_DATA";

    /**
     * 打开卡片电源
     */
    private static final String ACTION_APDU_CARD_POWERON = "ACTION_APDU_CARD_POWERON";
    /**
     * 关闭卡片电源
     */
    private static final String ACTION_APDU_CARD_POWEROFF = "ACTION_APDU_CARD_POWEROFF";

    /**
     * 得到单个密码
     */
    private static final String ACTION_DEVICES_GET_SINGLE_KEY_VALUE = "ACTION_DEVICES_GET_SINGLE_KEY_VALUE";

    /**
     * 得到一组密码
     */
    private static final String ACTION_DEVICES_GET_GROUP_KEY_VALUE = "ACTION_DEVICES_GET_GROUP_KEY_VALUE";

    /**
     * 设备蜂鸣
     */
    private static final String ACTION_DEVICES_BEEP = "ACTION_DEVICES_BEEP";

    /**
     * 清屏
     */
    private static final String ACTION_DEVICES_CLEAR_LCD = "ACTION_DEVICES_CLEAR_LCD";

    /**
     * 密码键盘输入
     */
    private static final String ACTION_DEVICES_GET_KEYBOARDING = "ACTION_DEVICES_GET_KEYBOARDING";

    /**
     * 输入密码文本框
     */
    private static final String ACTION_DEVICES_GET_PWD = "ACTION_DEVICES_GET_PWD";

    /**
     * 设备提示信息
     */
    private static final String ACTION_DEVICES_PROMPT_MSG = "ACTION_DEVICES_PROMPT_MSG";

    private static final String ACTION_DEVICES_CARD_SLOT_STATE = "ACTION_DEVICES_CARD_SLOT_STATE";

    /**
     * Null until checkBluetooth runs with the permission in place; isBluetoothReady treats null as
     * "plugin not initialised".
     */
    private BluetoothUtil bluetoothUtil;
    /**
     * Set only from a reader's connect listener on a SUCCESS state, so it stays null while
     * connecting or after a failed connection.
     */
    private ReaderClient readerClient;
    private IReader reader;

    /**
     * The context of the latest execute call; isBluetoothReady reports its errors here, and the
     * permission callback reuses it.
     */
    CallbackContext callbackContext;
    private static final String PERMISSION_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * The two request codes differ so onActivityResult and onRequestPermissionResult can tell
     * their own requests apart.
     */
    private static final int REQUESTCODE_COARSE_LOCATION = 2;
    public static final int REQUEST_OPEN_BT_CODE = 1;

    /**
     * Created once and shared with the X8 reader and every ReaderClient; the read action returns
     * its contents as JSON.
     */
    private HashMap<String, String> dataMap;
    private int PERMISSION_DENIED_ERROR = PackageManager.PERMISSION_DENIED;



    /**
     * Returning false makes Cordova report an invalid action; card results instead go through
     * callbackContext as success or error strings.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored so helpers such as isBluetoothReady can report errors without taking the context
        // as a parameter.
        this.callbackContext = callbackContext;
        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }

        if (action.equals(ACTION_CHECK)) {
            checkBluetooth(callbackContext);
            return true;
        }

        if (action.equals(ACTION_ENABLE_BLUETOOTH)) {
            if (bluetoothUtil != null) {
                if (!bluetoothUtil.isEnabled()) {
                    bluetoothUtil.requestEnableBluetooth();
                }
            }
            return true;
        }

        if (action.equals(ACTION_READ_CARD_GET_JSON)) {
            // When not ready, isBluetoothReady has already sent the error, so the branch only
            // returns.
            if (isBluetoothReady()) {
                String readResult = readerClient.readCardByThread();
                // The reader returns "success" or an error message; on success the reply is
                // dataMap as JSON, not the returned string.
                if (readResult.equals("success")) {
                    callbackContext.success(Utils.mapToJson(dataMap));
                } else {
                    callbackContext.error(readResult);
                }
            } else {
                return false;
            }
        }

        if (action.equals(ACTION_CARD_AUTHENTICATE)) {
            if (isBluetoothReady()) {
                // Args are positional: index 0 is the type and index 1 the key; a missing index
                // makes getString throw JSONException.
                String type = args.getString(0);
                String key = args.getString(1);
                String authResult = readerClient.authCard(type, key);
                if (authResult.equals("success")) {
                    callbackContext.success("success");
                } else {
                    callbackContext.error(authResult);
                }
            } else {
                return false;
            }
        }

        if (action.equals(ACTION_CARD_WRITE_DATA)) {
            if (isBluetoothReady()) {
                String type = args.getString(0);
                String data = args.getString(1);
                String writeResult = readerClient.writeCard(type, data);
                if (writeResult.equals("success")) {
                    callbackContext.success("success");
                } else {
                    callbackContext.error(writeResult);
                }
            } else {
                return false;
            }
        }

        if (action.equals(ACTION_DEVICES_CARD_SLOT_STATE)) {
            if (isBluetoothReady()) {
                // Unlike the other actions, any result other than "error" is passed to the caller
                // as the slot state.
                String result = readerClient.getSoltState();
                if (result.equals("error")) {
                    callbackContext.error("error");
                } else {
                    callbackContext.success(result);
                }
            }
        }

        // ACTION_CHECK and ACTION_ENABLE_BLUETOOTH return true above, as they send no result of
        // their own. A card action has sent its result through callbackContext by now, so Cordova
        // drops the invalid-action result that false adds; an action with no handler gets it.
        return false;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, for example an enabled
     * adapter with no connected device gives only "蓝牙设备未连接".
     */
    private boolean isBluetoothReady() {
        boolean isReady = false;
        if (bluetoothUtil == null) {
            callbackContext.error("pls init plugin first");
        } else if (!bluetoothUtil.isEnabled()) {
            callbackContext.error("请开启蓝牙");
        } else if (!bluetoothUtil.isDevicesConnect()){
            callbackContext.error("蓝牙设备未连接");
        } else if (readerClient == null) {
            callbackContext.error("初始化读卡器控件失败");
        } else {
            isReady = true;
        }
        return isReady;
    }

    /**
     * May run twice: once from ACTION_CHECK and again from onRequestPermissionResult once the
     * permission is granted.
     */
    private void checkBluetooth(final CallbackContext callbackContext) {
        // LOLLIPOP_MR1 is API 22, so runtime location permission is asked for only on API 23 and
        // up; when it is missing, setup stops here until the permission result arrives.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !cordova.hasPermission(PERMISSION_COARSE_LOCATION)) {
            cordova.requestPermission(this, REQUESTCODE_COARSE_LOCATION, PERMISSION_COARSE_LOCATION);
        } else {
            // Built only once, so a repeated ACTION_CHECK keeps the first listener and reuses it
            // for new scans.
            if (bluetoothUtil == null) {
                bluetoothUtil = new BluetoothUtil(cordova.getActivity(), new BluetoothUtil.OnSelectListener() {
                    @Override
                    public void onSelect(BluetoothDevice device) {
                        // Only names starting with "X8" or "MT531" build a reader; any other
                        // device still stops the scan below but leaves readerClient null.
                        if (device.getName().startsWith("X8")) {
                            IReader iReader = new X8Reader(new CardReader(cordova.getActivity()), cordova.getActivity(), dataMap);
                            iReader.connect(device.getAddress(), new IDataListener() {
                                @Override
                                public void onReceivData(String state) {
                                    if (state.equals(ReadCardState.SUCCESS.getState())) {
                                        readerClient = new ReaderClient(iReader, dataMap);
                                    }
                                }
                            });

                        } else if (device.getName().startsWith("MT531")) {
                            // The MT531 reader is not given dataMap, though the ReaderClient built
                            // for it is; it is also kept in the reader field, which the X8 branch
                            // does not set.
                            IReader iReader = new MT531Reader(new BleClient(cordova.getActivity()), cordova.getActivity());
                            reader = iReader;
                            iReader.connect(device.getAddress(), new IDataListener() {
                                @Override
                                public void onReceivData(String state) {
                                    if (state.equals(ReadCardState.SUCCESS.getState())) {
                                        readerClient = new ReaderClient(iReader, dataMap);
                                    }
                                }
                            });
                        }
                        // Runs after the connect calls for every selected device, so scanning ends
                        // as soon as the user picks one.
                        bluetoothUtil.stopLeDevice();
                    }
                });
            }

            // Without BLE support only a toast is shown, yet the enable and scan steps below still
            // run.
            if (!bluetoothUtil.initBLE()) {
                showToast("Your device does not support ble");
            } else {
                bluetoothUtil.initBleDeviceDialog();
            }

            // If Bluetooth is off, scanning is deferred until onActivityResult reports RESULT_OK
            // for REQUEST_OPEN_BT_CODE.
            if (!bluetoothUtil.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                cordova.startActivityForResult( this, intent, REQUEST_OPEN_BT_CODE);
            } else {
                bluetoothUtil.scanLeDevice();
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(cordova.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks up the system enable-Bluetooth dialog started in checkBluetooth; cancelling only shows
     * a toast, so the caller must send ACTION_CHECK again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_OPEN_BT_CODE) {
            if (resultCode == Activity.RESULT_CANCELED) {
                showToast("连接读卡器需要打开蓝牙");
            } else if (resultCode == Activity.RESULT_OK) {
                // bluetoothUtil is set here, because checkBluetooth creates it before it starts
                // the enable request.
                bluetoothUtil.scanLeDevice();
            }
        }
    }

    /**
     * Any denied entry aborts with a toast; an empty grantResults array skips the loop and still
     * resumes setup.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        for (int r : grantResults) {
            if (r == PERMISSION_DENIED_ERROR) {
                this.showToast("获取权限失败");
                return;
            }
        }
        // Only the coarse-location request resumes checkBluetooth, using the stored context of the
        // last execute call.
        switch (requestCode) {
            case REQUESTCODE_COARSE_LOCATION:
                this.checkBluetooth(this.callbackContext);
                break;
            default:
                break;
        }
    }
}
