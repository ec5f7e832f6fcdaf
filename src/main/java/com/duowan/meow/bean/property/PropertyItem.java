/*
 * Calledtip, Calltip, FemaleNames and MaleNames extend this class without adding anything, so they
 * differ only in type.
 */
package com.duowan.meow.bean.property;

/**
 * 属性表中的一个值（提示或名字）; use = 999 marks a value already handed out.
 */
public abstract class PropertyItem {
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
