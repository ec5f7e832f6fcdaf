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
        // The converted channel is used without a null check, so a payload that does not convert
        // throws here.
        Channel channel = respond.convert(Channel.class);
        int sid = channel.getChannel();
        // Broadcasts the channel id locally so the active call screen can join it.
        Intent it = new Intent("join_channel");
        it.putExtra("channel", sid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(it);
    }

}
