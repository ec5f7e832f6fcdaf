package com.duowan.meow.bean;

/**
 * A single number answered by the server.
 */
public class Value {
    /**
     * Filled from the JSON property named value.
     */
    private int value;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
