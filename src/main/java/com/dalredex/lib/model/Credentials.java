/*
 * Plain mutable pair of login id and password, both null until set; neither field is transient, so
 * serialization includes the password.
 */
package com.dalredex.lib.model;

import java.io.Serializable;

/** A customer's login id (email) and password. */
public class Credentials implements Serializable {
    private static final long serialVersionUID = 1L;

    private String loginId;
    private String password;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
