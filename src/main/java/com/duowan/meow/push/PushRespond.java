/*
 * Holds an action code and a raw JSON payload that convert maps onto a chosen class.
 */
package com.duowan.meow.push;

import com.duowan.meow.net.GObjectMapper;

import org.codehaus.jackson.JsonNode;

/**
 * A push message: the action picks the strategy, data is its payload.
 */
public class PushRespond {
    private int action;
    private JsonNode data;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public JsonNode getData() {
        return data;
    }

    public void setData(JsonNode data) {
        this.data = data;
    }

    /**
     * Gives null when data is absent; otherwise the JSON tree is mapped onto clsz.
     */
    public <T> T convert(Class<T> clsz) {
        return data == null ? null : GObjectMapper.get().convertValue(data, clsz);
    }
}
