/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). quit() drops the results not yet delivered.
 */
package com.netease.loginapi;

public final class NELoginAPIFactory {
    private NELoginAPIFactory() {
    }

    public static void quit() {
        URSdk.dropPending();
    }
}
