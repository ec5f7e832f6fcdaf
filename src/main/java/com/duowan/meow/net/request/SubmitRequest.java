/*
 * POST request for actions that need no result data.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Respond;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;

public class SubmitRequest extends BasicRequest<Boolean> {

    public SubmitRequest(String url, Listener<Boolean> listener) {
        super(url, listener, Request.Method.POST);
    }

    @Override
    protected Boolean convert(Respond respond) {
        // Reached only for a correct Respond, so a success always carries true; failures go to
        // onError.
        return true;
    }


}
