/*
 * Repeats the four values of ErrorCode under different names, extending BaseErrorCode instead.
 */
package com.alrilor.x8.hangzhou.citizencard;

import com.alrilor.x8.ble.lib.BaseErrorCode;

public class ReaderStateCode extends BaseErrorCode
{
    public static final int OK = 0;
    public static final int OP_ERROR = -20;
    public static final int NO_CARD_ERROR = -21;
    public static final int LOAD_LIBRARY_ERROR = -22;
}
