/*
 * Hex helpers for the MT531 code that pass straight through to HexDump; getResultData hands a hex
 * frame to CardDataTool.GetRecvCardData and returns its bytes as upper-case hex.
 */
package com.syveto.cardreaderutil.MT531;

import com.alrilor.x8.ble.lib.util.HexDump;

public class ToolUtils {

    public static byte[] hexStringToBytes(String hex) {
        return HexDump.hexStringToByteArray(hex);
    }

    public static String bytesToHexString(byte[] bytes) {
        return HexDump.toHexString(bytes);
    }

    /**
     * 取回复帧中的数据域（16进制）
     */
    public static String getResultData(String frameHex) {
        return bytesToHexString(CardDataTool.GetRecvCardData(frameHex));
    }
}
