/*
 * Stand-in for the NetEase account login SDK (URS; a sign-in service, not served). A product's signed-in account: its id and token.
 */
package com.netease.loginapi;

public class NEConfig {
    private final String product;
    private String id;
    private String token;

    NEConfig(String product) {
        this.product = product;
    }

    public String getProduct() {
        return product;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    void signIn(String id, String token) {
        this.id = id;
        this.token = token;
    }
}
