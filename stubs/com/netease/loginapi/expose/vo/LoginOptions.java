/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). How a login's account and password are given.
 */
package com.netease.loginapi.expose.vo;

public class LoginOptions {
    public enum AccountType {
        EMAIL, MOBILE
    }

    public final AccountType accountType;
    public boolean alreadyMD5Password;
    public boolean encryptPassword = true;

    public LoginOptions(AccountType accountType) {
        this.accountType = accountType;
    }

    public void setAlreadyMD5Password() {
        alreadyMD5Password = true;
    }
}
