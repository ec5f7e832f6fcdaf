/*
 * Holds the code, message and data of one server answer, with helpers that test the code and map
 * data onto a Java type.
 */
package com.duowan.meow.bean;

import com.duowan.meow.net.GObjectMapper;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The server's answer: code 0 means correct, data holds the payload, message the server's text.
 */
public class Respond {
    private int code;
    private String message;
    /**
     * Kept as a raw JSON tree so that each caller can pick the target type in convert.
     */
    private JsonNode data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    /**
     * Static so that a null respond gives false instead of throwing.
     */
    public static boolean isCorrect(Respond respond) {
        return respond != null && respond.code == 0;
    }

    /**
     * Returns null when data is absent, otherwise maps the tree onto the class; for example,
     * {"value":3} with Value.class gives a Value holding 3.
     */
    public <T> T convert(Class<T> clsz) {
        return data == null ? null : GObjectMapper.get().convertValue(data, clsz);
    }

    public <T> T convert(TypeReference<T> type) {
        return data == null ? null : GObjectMapper.get().<T>convertValue(data, type);
    }
}
