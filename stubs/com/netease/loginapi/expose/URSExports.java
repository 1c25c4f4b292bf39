/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). Pages the SDK links to.
 */
package com.netease.loginapi.expose;

public final class URSExports {
    private URSExports() {
    }

    public static String getRegisterURL() {
        return "https://account-gateway.example/urs/register";
    }
}
