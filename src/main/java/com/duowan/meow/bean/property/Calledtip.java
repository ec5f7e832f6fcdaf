package com.duowan.meow.bean.property;

/**
 * 被叫时显示的一条提示; use = 999 marks a value already handed out.
 */
public class Calledtip {
    private int id;
    private String name;
    private int use;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
    }
}
