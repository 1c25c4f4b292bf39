/*
 * Stand-in for the Tencent QQ SDK (not served): a share is handed to the QQ app (package
 * com.tencent.mobileqq) as an intent carrying the share parameters; without the app the listener
 * hears an error. An error.
 */
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}
