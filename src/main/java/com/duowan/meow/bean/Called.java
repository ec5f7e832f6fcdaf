/*
 * Serializable value holder for the called user: their yyuid, the URL of their recorded voice, and
 * integer honor, sex and evil values, each with plain getters and setters.
 */
package com.duowan.meow.bean;

import java.io.Serializable;

public class Called implements Serializable {
    /**
     * Pinned so that streams written earlier still deserialize after recompiling; changing it
     * makes reading that data fail.
     */
    private static final long serialVersionUID = 240111399200722309L;

    private String userId;  //该用户的yyuid
    private String selfRecordUrl; //录制的声音
    private int honorNum;   //荣誉值
    private int sex;  //性别
    private int evilNum;  //捣乱值

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSelfRecordUrl() {
        return selfRecordUrl;
    }

    public void setSelfRecordUrl(String selfRecordUrl) {
        this.selfRecordUrl = selfRecordUrl;
    }

    public int getHonorNum() {
        return honorNum;
    }

    public void setHonorNum(int honorNum) {
        this.honorNum = honorNum;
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
