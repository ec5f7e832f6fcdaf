/*
 * Reacts to a join-channel push by broadcasting the channel number locally under join_channel.
 */
package com.duowan.meow.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 来电的时候，另一键通话确认的动作
 * 
 * 
 */

public class JoinStrategy implements PushStrategy {

    @Override
    public void handleMsg(PushRespond respond, Context context) {
        // A payload that cannot be converted is ignored and nothing is broadcast.
        Channel channel = respond.convert(Channel.class);
        if (channel == null) {
            return;
        }
        int sid = channel.getChannel();
        Intent it = new Intent("join_channel");
        // Receivers read the channel id as an int from the channel extra.
        it.putExtra("channel", sid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

}
