package com.duowan.meow.bean;

/**
 * A tag the user can pick for a match call.
 */
public class Tag {
    /**
     * Stored on each tag CheckBox and sent in the comma list built by callClk.
     */
    private int id;
    private String name;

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
}
