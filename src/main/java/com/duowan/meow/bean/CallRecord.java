/*
 * Holds the fields of one call that MainActivity lists and sorts.
 */
package com.duowan.meow.bean;

/**
 * One row of the call log, stored through FinalDb.
 */
public class CallRecord {
    private int id;
    private int duration; // 毫秒
    /**
     * Milliseconds since the epoch, since MainActivity passes it to new Date; it is also the key
     * of the newest-first sort.
     */
    private long timestamp;
    private String name;
    private int sex;
    /**
     * MainActivity sends this as EXTRA_KEY_P2PID when the row is tapped to call back.
     */
    private String userId;
    /**
     * Image URL handed to Netroid.displayImage for the row's head picture.
     */
    private String icon;
    private int type; // 1 接通, 2 未接通

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
