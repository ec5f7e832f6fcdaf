/*
 * Has the same id and use fields as PropertyItem but a path instead of a name, and it does not
 * extend PropertyItem, so code written for PropertyItem does not take it.
 */
package com.duowan.meow.bean.property;

/**
 * 头像：assets/icons 下的一个文件名; use = 999 marks a value already handed out.
 */
public class Head {
    private int id;
    private String path;
    private int use;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getUse() {
        return use;
    }

    public void setUse(int use) {
        this.use = use;
    }
}
