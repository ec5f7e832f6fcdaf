package com.duowan.meow.bean;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * A user as the server gives it; also stored through FinalDb to keep the name and icon shown for
 * that user.
 */
public class Personal {
    @Id
    private String userId;
    private String name;
    private String icon;
    private int sex; // 1 女, 2 男
    private int evilNum; // 捣乱值

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getEvilNum() {
        return evilNum;
    }

    public void setEvilNum(int evilNum) {
        this.evilNum = evilNum;
    }
}
