/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). The error types, one bit each.
 */
package com.netease.loginapi.expose;

public class URSException extends Exception {
    public static final int SDK_INIT_NO_PRODUCT = 1;
    public static final int SDK_INIT_NO_CONTEXT = 2;
    public static final int SDK_INIT_NOT_READY = 4;
    public static final int BUSINESS = 8;
    public static final int RUNTIME = 1 << 29;
    public static final int IO = 1 << 30;

    private final int type;
    private final int code;

    public URSException(int type, int code, String message) {
        super(message);
        this.type = type;
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public static String typeDescription(int type) {
        switch (type) {
            case SDK_INIT_NO_PRODUCT:
                return "SDK_INIT_NO_PRODUCT";
            case SDK_INIT_NO_CONTEXT:
                return "SDK_INIT_NO_CONTEXT";
            case SDK_INIT_NOT_READY:
                return "SDK_INIT_NOT_READY";
            case BUSINESS:
                return "BUSINESS";
            case RUNTIME:
                return "RUNTIME";
            case IO:
                return "IO";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }
}
