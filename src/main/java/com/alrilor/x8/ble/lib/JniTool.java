package com.alrilor.x8.ble.lib;

public class JniTool {

    static {
        // Runs on first use of the class; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("X8CSupport");
    }

    public static native long InitIds();

    /**
     * DES 加密解密
     *
     * @param key       DES 密钥
     * @param datain    输入的数据
     * @param mode      0--解密   1--加密
     * @param dataout   8 bytes加密/解密数据流
     * @param saltCheck 盐检查
     */
    public static native void dcDes(ByteResult key, ByteResult datain, byte mode, ByteResult dataout, byte saltCheck);   //dataout 8 bytes 加解密数据流

}
