/*
 * Stand-in for the Tencent QQ SDK (not served): a share is handed to the QQ app (package
 * com.tencent.mobileqq) as an intent carrying the share parameters; without the app the listener
 * hears an error. The share'"'"'s outcome.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
