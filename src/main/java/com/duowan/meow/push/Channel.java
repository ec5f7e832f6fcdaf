/*
 * Holds the number of one call channel.
 */
package com.duowan.meow.push;

/**
 * 通话频道
 */
public class Channel {
    private int channel;

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
