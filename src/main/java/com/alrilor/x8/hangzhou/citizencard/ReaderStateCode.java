/*
 * Repeats the four values of ErrorCode under different names, extending BaseStateCode instead.
 */
package com.alrilor.x8.hangzhou.citizencard;

import com.alrilor.x8.ble.lib.BaseStateCode;

public class ReaderStateCode extends BaseStateCode
{
    public static final int OK = 0;
    public static final int OP_ERROR = -20;
    public static final int NO_CARD_ERROR = -21;
    public static final int LOAD_LIBRARY_ERROR = -22;
}
