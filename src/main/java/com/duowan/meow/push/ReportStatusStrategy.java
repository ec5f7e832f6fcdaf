/*
 * Answers an online-check push by posting a status report through SubmitRequest. Both arguments
 * are ignored.
 */
package com.duowan.meow.push;

import android.content.Context;

import com.duowan.meow.net.request.SubmitRequest;
import com.duowan.meow.utils.Logger;
import com.duowan.mobile.netroid.Listener;

/**
 * 上报用户在线状态
 * 
 * 
 */
public class ReportStatusStrategy implements PushStrategy {

    @Override
    public void handleMsg(PushRespond respond ,Context context) {
        String url = "http://api.example/user/reportStatus.do";
        // Only success is handled here, and it is just logged.
        new SubmitRequest(url, new Listener<Boolean>() {

            @Override
            public void onSuccess(Boolean response) {
                Logger.d("在线状态上报成功。");
            }
        }).execute();

    }

}
