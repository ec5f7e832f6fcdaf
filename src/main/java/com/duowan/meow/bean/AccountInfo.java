/*
 * Holds the uid, user name and password of one account.
 */
package com.duowan.meow.bean;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * The remembered sign-in account, stored through FinalDb.
 */
public class AccountInfo {
    @Id
    private String uid;
    private String username;
    private String password;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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
}
