/*
 * Adds card-reader result codes to BaseErrorCode: zero means success, and failures take negative
 * values starting at -20.
 */
package com.alrilor.x8.hangzhou.citizencard;

import com.alrilor.x8.ble.lib.BaseErrorCode;

public class ErrorCode extends BaseErrorCode
{
    public static final int OP_OK = 0; /*操作成功*/
    public static final int ERROR_OP = -20; /*操作失败*/
    public static final int ERROR_NOCARD = -21; /*无卡操作*/
    public static final int ERROR_LOAD_LIBRARY = -22; /*加载so失败*/
}
