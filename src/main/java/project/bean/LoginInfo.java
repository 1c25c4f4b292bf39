/*
 * Holds one login reply, which Gson fills from the reply's data object by field name. AccountApi
 * stores it as JSON, and Serializable lets it be put in an Intent or Bundle.
 */
package project.bean;

import java.io.Serializable;

/**
 * The login data the servers return: the player, the session token, and whether a phone must be
 * bound before the login completes.
 */
public class LoginInfo implements Serializable {
    private int playerId;
    private String accessToken;
    private String nickname;
    private boolean needBindMobile;

    public int getPlayerId() {
        return playerId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isNeedBindMobile() {
        return needBindMobile;
    }

    /**
     * Cleared by onMobileBound before the login is stored.
     */
    public void setNeedBindMobile(boolean needBindMobile) {
        this.needBindMobile = needBindMobile;
    }
}
