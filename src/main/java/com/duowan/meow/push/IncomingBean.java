/*
 * Holds the data of an incoming-call push: the calling party and the call id, which
 * IncomingStrategy parses as an integer.
 */
package com.duowan.meow.push;

import com.duowan.meow.bean.Called;

public class IncomingBean {
    private Called callParty;
    /**
     * 拨号id
     */
    private String callId;

    public Called getCallParty() {
        return callParty;
    }

    public void setCallParty(Called callParty) {
        this.callParty = callParty;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String id) {
        this.callId = id;
    }

}
