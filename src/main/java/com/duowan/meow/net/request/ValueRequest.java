/*
 * Fetches a Value, with convert mapping the Respond payload to Value; everything else comes from
 * BasicRequest.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Respond;
import com.duowan.meow.bean.Value;
import com.duowan.mobile.netroid.Listener;

public class ValueRequest extends BasicRequest<Value> {

    public ValueRequest(String url, Listener<Value> listener) {
        super(url, listener);
    }

    @Override
    protected Value convert(Respond respond) {
        return respond.convert(Value.class);
    }


}
