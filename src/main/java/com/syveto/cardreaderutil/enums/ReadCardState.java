/*
 * Two card-read outcomes, each carrying the lowercase string that getState returns for reporting.
 */
package com.syveto.cardreaderutil.enums;

/**
 * 读卡状态枚举类
 *
 */
public enum ReadCardState {

    SUCCESS("success"),
    ERROR("error");
    private String state;

    private ReadCardState(String value) {
        this.state = value;
    }

    public String getState() {
        return state;
    }

}
