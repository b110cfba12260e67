/*
 * Integer codes used by the reader library, in four groups: connection states, results of opening
 * a reader, results of a command exchange, and card status words. Small values repeat across
 * groups, so a code only has meaning next to the call or field that produced it.
 */
package com.alrilor.x8.ble.lib;

public class BaseErrorCode {

    /**
     * 连接状态
     */
    public static final int CONN_STATE_NONE = -1;
    /**
     * Connection states rise from 0 for disconnected to 2 for connected, with -1 as NONE below
     * them.
     */
    public static final int CONN_STATE_DISCONNECTED = 0;
    public static final int CONN_STATE_CONNECTING = 1;
    public static final int CONN_STATE_CONNECTED = 2;
 
    /**
     * open的返回值定义
     */
    public static final int OPEN_ERROR_SUCCESS = 0;
    /**
     * Open results are 0 on success and a distinct negative number for each failure, so result < 0
     * catches every failure.
     */
    public static final int OPEN_ERROR_FAILED = -1;
    public static final int OPEN_ERROR_TIMEOUT = -2;
    public static final int OPEN_ERROR_INVALID_ADDRESS = -3;
    public static final int OPEN_ERROR_INIT = -4;
    public static final int OPEN_ERROR_BLUETOOTH_OFF = -5;
    public static final int OPEN_ERROR_GET_REMOTE_DEVICE = -6;
    public static final int OPEN_ERROR_REQUEST_CONNECT = -7;
    public static final int OPEN_ERROR_REQUEST_FINDSERVICE = -8;
    public static final int OPEN_ERROR_DEVICE_IDENTIFY = -9;
    /**
     * 指令交换的返回值定义
     */
    public static final int ORDER_EXCHANGE_TIMEOUT = -1;
    /**
     * This -1 equals OPEN_ERROR_FAILED and CONN_STATE_NONE, so a negative exchange result must not
     * be read against the open codes.
     */
    public static final int ORDER_EXCHANGE_INVALID_PARAM = -2;

    /**
     * 错误码
     */
    public static final int SW_NO_AVAILABLE_INFORMATION = 0x6200; //无提供信息
    /**
     * Each status word packs two bytes, high SW1 and low SW2: 0x6A82 is SW1 0x6A and SW2 0x82.
     * Rebuilding one from bytes needs ((b1 & 0xFF) << 8) | (b2 & 0xFF), since Java bytes are
     * signed.
     */
    public static final int SW_STATE_FALG_NOT_CHANGE = 0x6400;    //状态标志不变
    public static final int SW_DATA_RESPONSE_MAY_BE_ERROR = 0x6281;//命令响应数据可能错误，检验数据。
    public static final int SW_FLIE_LENGTH_LESS_THAN_LE = 0x6282;//文件小于Le
    public static final int SW_FLIE_SELECTED_INVALID = 0x6283;    //选定文件无效
    public static final int SW_FCI_FORMAT_NOT_FIT_P2 = 0x6284;//文件控制信息FCI格式不符合P2
    public static final int SW_MEMORY_ERROR = 0x6581;            //内存故障
    public static final int SW_LENGTH_ERROR = 0x6700;            //长度错误
    public static final int SW_NOT_SUPPORT_SAFE_MSG = 0x6882;    //GP规范中不支持安全报文
    public static final int SW_FUNC_NOT_SUPPORT = 0X6A81;        //功能不支持
    public static final int SW_CMD_NOT_FIT_FILE_STRUCTURE = 0X6981;    //命令不兼容于文件结构
    public static final int SW_CMD_NOT_ACCEPT = 0X6901;            //逻辑通道非开通状态
    public static final int SW_CAN_NOT_HANDLE = 0X6900;            //无法处理

    public static final int SW_DATA_FIELD_PARAM_WORNG = 0x6A80;//数据域参数不正确
    public static final int SW_PARAM_P1_P2_WORNG = 0x6A86;        //参数P1-P2不正确
    public static final int SW_REFERENCE_DATA_INVALID = 0x6984;    //引用数据无效
    public static final int SW_NOT_SATISFIED_SAFE_STATE = 0x6982;//安全状态不满足
    public static final int SW_CONDITION_OF_USE_NOT_SATISFIED = 0x6985;//使用条件不满足
    public static final int SW_SAFE_MSG_DATA_FIELD_MISS = 0x6987;//安全报文数据对象缺失
    public static final int SW_SAFE_MSG_DATA_OBJECT_WORNG = 0x6988;//安全报文数据对象错误
    public static final int SW_NOT_CURRENT_EF = 0x6986;//命令不允许，当前EF不存在
    /**
     * Words ending in 00, such as 0x6300 and 0x6B00, match only when the second byte is zero.
     */
    public static final int SW_AUTH_FAILED = 0x6300;//认证失败
    public static final int SW_RECORD_NOT_FOUND = 0x6A83;//记录未找到
    public static final int SW_OFFSET_ADDRESS_OUT_OF_EF = 0x6B00;//偏移地址超出了EF

    public static final int SW_FILE_NOT_FOUND = 0X6A82;            //文件未找到

    public static final int SW_VALIDATE_FUNC_LOCKED = 0X6983;
    public static final int SW_FILE_STORAGE_SPACE_NOT_ENOUGH = 0X6A84;    //文件存储器空间不足
    public static final int SW_REFERENCE_DATA_NOT_FOUND = 0X6A88;


    public static final int SW_DATA_INVALID = 0X6F00;            //卡上数据无效

}
