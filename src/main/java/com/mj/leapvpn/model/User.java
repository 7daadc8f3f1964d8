/*
 * Bean for a user, parsed from the reply's user object by HttpService. The password is not taken
 * from the reply but set from what was typed, and the dialogs tell success from failure by whether
 * username is empty.
 */
package com.mj.leapvpn.model;

/**
 * 用户。username 为空时 userId 是服务器返回的错误码；vip 为到期时间（毫秒）。
 */
public class User {
    private int userId;
    private String username;
    private String password;
    private String email;
    private long vip;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getVip() {
        return vip;
    }

    public void setVip(long vip) {
        this.vip = vip;
    }
}
