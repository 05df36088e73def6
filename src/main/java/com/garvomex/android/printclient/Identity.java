package com.garvomex.android.printclient;

/**
 * The identity that the print cloud hands out for a claimed code: the device's token and its org.
 */
public class Identity {
    private String token;
    private String orgId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }
}
