/*
 * Fetches a Channel over GET. BasicRequest does the status checks and JSON decoding, and convert
 * maps the Respond payload to a Channel.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Respond;
import com.duowan.meow.push.Channel;
import com.duowan.mobile.netroid.Listener;

public class AgreeRequest extends BasicRequest<Channel> {

    public AgreeRequest(String url, Listener<Channel> listener) {
        super(url, listener);
    }

    @Override
    protected Channel convert(Respond respond) {
        return respond.convert(Channel.class);
    }

}
