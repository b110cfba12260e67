/*
 * Four states a data exchange can report: none, success, waiting, or resend requested.
 */
package com.alrilor.x8.ble.lib;

public enum DataStatus {
    DATA_NONE,
    DATA_SUCCESS,
    DATA_WAIT_REQUEST,
    DATA_RESEND_REQUEST;
}
