/*
 * Fetches a MatchResult and converts the Respond payload to it. Unlike the other requests in this
 * package, it always sets force update.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.MatchResult;
import com.duowan.meow.bean.Respond;
import com.duowan.mobile.netroid.Listener;

public class MatchResultRequest extends BasicRequest<MatchResult> {

    public MatchResultRequest(String url, Listener<MatchResult> listener) {
        super(url, listener);
        setForceUpdate(true);
    }

    @Override
    protected MatchResult convert(Respond respond) {
        return respond.convert(MatchResult.class);
    }
}
