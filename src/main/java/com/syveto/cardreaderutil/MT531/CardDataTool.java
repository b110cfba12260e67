/*
 * Builds request frames for the reader from hex APDU strings, checks reply frames and extracts
 * reply payloads. int2byte writes a length high byte first, while byte2int reads index 0 as the
 * low byte, so callers pass a frame's two length bytes in swapped order to read them high byte
 * first.
 */
package com.syveto.cardreaderutil.MT531;

public class CardDataTool {

    /*
   	 * 转换成串口发送的字节数据
   	 */
    public static byte[] parseToBytesIc(String adpu) {
        byte[] send_Data = ToolUtils.hexStringToBytes(adpu);
        int len = send_Data.length;
        byte bcc[] = new byte[1];// 校验码
        // Nine bytes of framing surround the APDU: a 5-byte APDU gives a 14-byte frame with 9 as
        // the frame length and 5 as the APDU length.
        byte[] bytes = new byte[len + 9];
        byte[] lenDataBytes = int2byte(len+4);
        byte[] lenAdpuBytes = int2byte(len);
        bytes[0] = 0x02;
        bytes[1] = lenDataBytes[0];
        bytes[2] = lenDataBytes[1];
        bytes[3] = 0x37;
        bytes[4] = 0x43;
        bytes[5] = lenAdpuBytes[0];
        bytes[6] = lenAdpuBytes[1];
        for (int i = 0; i < send_Data.length; i++)
            bytes[i + 7] = send_Data[i];
        bytes[len + 7] = 0x03;
        int i;
        bcc[0] = 0;
        // The XOR covers every byte up to the 0x03; the last slot is still zero here, so including
        // it does not change the result.
        for (i = 0; i < bytes.length; i++) {
            bcc[0] ^= bytes[i];
        }
        bytes[len + 8] = bcc[0];
        return bytes;
    }

    /**
     * 校验回复数据是否正确
     *
     * @param data
     *            ic进电返回的字符串
     * @return true:成功；false：失败
     */
    public static boolean CheckRecvData(String data) {
        boolean isSuccess = true;
        byte[] recv_Data = ToolUtils.hexStringToBytes(data);
        int len = recv_Data.length;
        if (len < 6)
            return false;
        // Swapping bytes 1 and 2 makes byte2int read the frame length high byte first, matching
        // int2byte. The earlier length check guarantees both indexes exist.
        byte[] elecDataLength = { recv_Data[2], recv_Data[1] };
        int datalen = byte2int(elecDataLength);
        // A whole frame is its stated length plus 5 bytes of overhead; a shorter buffer is still
        // being filled, and a longer one fails too.
        if (datalen + 3 + 2 != len)
            isSuccess = false;
        int i;
        int checksum = 0;
        for (i = 0; i <= len - 2; i++) {
            checksum = checksum ^ (recv_Data[i]);
        }
        if (checksum != recv_Data[len - 1])
            isSuccess = false;// 返回的校验码不正确
        return isSuccess;
    }

    /**
     * Reads the payload length from bytes 6 and 7, high byte first, and copies that many bytes
     * from offset 8. The stated length is not checked against the buffer, so the input should be a
     * frame that CheckRecvData accepted.
     */
    public static byte[] GetRecvCardData(String data) {
        byte[] revcData = ToolUtils.hexStringToBytes(data);
        byte[] elecDataLength = { revcData[7], revcData[6] };
        int length = byte2int(elecDataLength);
        byte[] elecData = new byte[length];
        for (int i = 0; i < length; i++)
            elecData[i] = revcData[i + 8];
        return elecData;
    }

    /**
     * 将int转成byte存放（2byte）
     *
     * @param intInput
     * @return
     */
    public static byte[] int2byte(int intInput) {
        int temp = intInput;
        byte[] b = new byte[2];
        // Fills index 1 before index 0, so 260 gives {0x01, 0x04}; bits above 16 are dropped.
        for (int i = b.length - 1; i > -1; i--) {
            b[i] = new Integer(temp & 0xff).byteValue();// 将最低位保存在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     * 将byte转换为int (低位在前)
     */
    public static int byte2int(byte[] input) {
        int intTmp = 0;

        intTmp = input[0] & 0x000000FF;
        intTmp |= ((input[1] << 8) & 0x0000FF00);
        return intTmp;
    }
}
