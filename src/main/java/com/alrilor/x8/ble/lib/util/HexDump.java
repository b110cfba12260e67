/*
 * Converts byte arrays to upper-case hex text and hex text back to bytes, two characters per byte.
 */
package com.alrilor.x8.ble.lib.util;

/**
 * 字节数组与16进制字符串互转（大写输出）
 */
public class HexDump {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] array) {
        return toHexString(array, 0, array.length);
    }

    public static String toHexString(byte[] array, int offset, int length) {
        char[] buf = new char[length * 2];
        for (int i = 0; i < length; i++) {
            // Masking stops sign extension: byte -13 becomes 243, written as "F3".
            int b = array[offset + i] & 0xFF;
            buf[i * 2] = HEX_DIGITS[b >>> 4];
            buf[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Takes upper- or lower-case digits, two to a byte.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd-length string loses its last character; a non-hex pair throws
        // NumberFormatException from parseInt.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
