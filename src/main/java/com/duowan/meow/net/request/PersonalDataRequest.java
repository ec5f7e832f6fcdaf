/*
 * Fetches a Personal record, converting the Respond payload in convert.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Personal;
import com.duowan.meow.bean.Respond;
import com.duowan.mobile.netroid.Listener;

import java.util.concurrent.TimeUnit;

public class PersonalDataRequest extends BasicRequest<Personal> {

    public PersonalDataRequest(String url, Listener<Personal> listener) {
        super(url, listener);
        // Cached responses stay valid for 10 minutes, so repeats within that window can be served
        // from the cache.
        setCacheExpireTime(TimeUnit.MINUTES, 10);
    }

    @Override
    protected Personal convert(Respond respond) {
        return respond.convert(Personal.class);
    }

}
