package com.syveto.cardreaderutil.enums;

/**
 * APDU指令枚举类
 *
 */
public enum APDU {


    //MT531
    POWERON_MT531("02000237400374"),
    POWEROFF_MT531("02000237420376"),

    // QPBOC
    POWERON_X8("FF700200020002"),   // 上电
    POWEROFF_X8("FF700300020002"),  // 下电
    SOLT_STATE_X8("FF700400020002"),  // 读卡器插槽状态

    CARDSERIALNUM("00B0900108"),   // 读取合乘网卡序列号
    FK_EF("00A40000023F02"),   // 读取发卡机构卡文件EF02
    FK_READ_ATTH_DATA("04B0920010"), // 读取发卡信息

    SELECT_DIR("00A40000023F00"),  // 选择目录
    SELECT_E_DIR("00A40000023F01"),// 选择目录
    SELECT_FILE_1("00A40000020001"), // 选择文件E001
    SELECT_FILE_2("00A40000020002"), // 选择文件E002
    SELECT_FILE_3("00A40000020003"), // 选择文件E003
    SELECT_FILE_4("00A40000020004"), // 选择文件E004

    LK_READ_RANDOM_NUM("0084000008"),      // 内部认证2步骤 读取随机数
    LK_READ_E_FILE_DATA_1("00B081002E"),   // 内部认证3步骤 读取E001
    LK_READ_E_FILE_DATA_2("00B0820026"),   //              读取E002
    LK_AUTH_RANDOM_NUM("0088000408"),      // 内部认证4步骤 内部认证
    LK_AUTH_K2("0082000708"),               // 内部认证5步骤 外部认证k2
    LK_AUTH_K3("0082000808"),               // 内部认证6步骤 外部认证k3
    LK_AUTH_K4("0082000608"),               // 内部认证7步骤 外部认证k4
    LK_WRITE_FILE_DATA_1("04D6810032"),    // 内部认证8步骤 写入文件E001
    LK_WRITE_FILE_DATA_2("04D682002A");    // 内部认证9步骤 写入文件E002


    private String value;

    private APDU(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
