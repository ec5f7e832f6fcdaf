/*
 * Contract for handling one decoded push message with an Android context.
 */
package com.duowan.meow.push;

import android.content.Context;

public interface PushStrategy {
    public void handleMsg(PushRespond respond ,Context context);
}
