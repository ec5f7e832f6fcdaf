/*
 * Decodes a push message from JSON into PushRespond and sends it to one strategy per action code:
 * 1 incoming call, 2 join channel, 3 end call, 4 online-status report. An empty message or an
 * unknown code does nothing. JSON errors are thrown to the caller.
 */
package com.duowan.meow.push;

import android.content.Context;
import android.text.TextUtils;

import com.duowan.meow.net.GObjectMapper;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

public class PushContext {
    /**
     * 来电鉴权
     */
    private static final int ACTION_CALLER_IDENTIFICATION = 1;
    /**
     * 主叫确认加入频道
     */
    private static final int ACTION_CALLER_JOIN_CHANNEL = 2;
    /**
     * 终止拨号
     */
    private static final int ACTION_END_OF_DIALING = 3;

    /**
     * 判断是否在线确认
     */
    private static final int ACTION_ONLINE_CONFIRM = 4;

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static PushContext instance = new PushContext();

    private PushContext() {
    };

    public static PushContext getInstance() {
        return instance;
    }

    /**
     * 解析推送消息并交给对应的策略处理
     */
    public void handle(String msg, Context ctx) throws JsonParseException, JsonMappingException, IOException {
        if (!TextUtils.isEmpty(msg)) {
            PushRespond respond = GObjectMapper.get().readValue(msg, PushRespond.class);
            if (respond != null) {
                // A new strategy object is made for each message; none of the shown strategies has
                // fields, so nothing carries over between calls.
                switch (respond.getAction()) {
                case ACTION_CALLER_IDENTIFICATION:
                    new IncomingStrategy().handleMsg(respond, ctx);
                    break;
                case ACTION_CALLER_JOIN_CHANNEL:
                    new JoinStrategy().handleMsg(respond, ctx);
                    break;
                case ACTION_END_OF_DIALING:
                    // EndStrategy ignores the payload and uses only the context for its broadcast.
                    new EndStrategy().handleMsg(null, ctx);
                    break;
                case ACTION_ONLINE_CONFIRM:
                    // The report strategy reads neither argument, so both are null.
                    new ReportStatusStrategy().handleMsg(null, null);
                    break;
                default:
                    break;
                }
            }
        }
    }

}
