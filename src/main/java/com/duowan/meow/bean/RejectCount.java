/*
 * Database row that holds a rejection count per yyuid; the afinal @Id annotation makes yyuid the
 * row key.
 */
package com.duowan.meow.bean;

import net.tsz.afinal.annotation.sqlite.Id;

public class RejectCount {
    @Id
    private String yyuid;
    private int count; //拒绝的次数

    public String getYyuid() {
        return yyuid;
    }

    public void setYyuid(String yyuid) {
        this.yyuid = yyuid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
