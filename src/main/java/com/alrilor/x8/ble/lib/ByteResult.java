/*
 * Mutable holder letting a call hand back a byte array through its argument.
 */
package com.alrilor.x8.ble.lib;

public class ByteResult {

    public byte[] byteArr;

    public ByteResult() {
        byteArr = null;
    }
}
