/*
 * Plain holder that pairs the two Personal records of a match, the calling side and the called
 * side, with only getters and setters.
 */
package com.duowan.meow.bean;

public class MatchResult {
    private Personal callParty;
    private Personal calledParty;

    public Personal getCallParty() {
        return callParty;
    }

    public void setCallParty(Personal callParty) {
        this.callParty = callParty;
    }

    public Personal getCalledParty() {
        return calledParty;
    }

    public void setCalledParty(Personal calledParty) {
        this.calledParty = calledParty;
    }
}
