package com.alrilor.x8.ble.lib.util;

public class HexUtil {

    /**
     * value in upper-case hex, zero-padded to digits characters: toHex(0x41, 4) gives "0041".
     */
    public static String toHex(int value, int digits) {
        String hex = Integer.toHexString(value).toUpperCase();
        while (hex.length() < digits) {
            hex = "0" + hex;
        }
        return hex;
    }
}
