/*
 * Response object for a phone-number lookup that carries two flags: whether the number exists and
 * whether a password is set. It returns itself as its exposed data.
 */
package com.netease.loginapi.expose.vo;

import com.netease.loginapi.library.Exposed;
import com.netease.loginapi.library.URSJsonResponse;

public class QueryPhoneExistResult extends URSJsonResponse implements Exposed
{
    private boolean exist;
    private boolean passSet;

    /**
     * Returns this object whatever setNull is, so callers always receive both flags.
     */
    @Override
    public Object getExposedData(boolean setNull) {
        return this;
    }

    public boolean isExist() {
        return exist;
    }

    public boolean isPassSet() {
        return passSet;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public void setPassSet(boolean passSet) {
        this.passSet = passSet;
    }

    /**
     * Produces text such as "Is exist:true passSet:false".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Is exist:").append(this.exist)
                .append(" passSet:").append(this.passSet);
        return builder.toString();
    }
}
