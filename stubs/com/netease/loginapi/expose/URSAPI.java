/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). The SDK's calls.
 */
package com.netease.loginapi.expose;

public enum URSAPI {
    SDK_INIT, LOGIN, LOGOUT
}
