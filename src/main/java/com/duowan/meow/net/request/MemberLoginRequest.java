package com.duowan.meow.net.request;

import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.Respond;
import com.duowan.mobile.netroid.Listener;

/**
 * convert always returns null, so every correct response is delivered as a conversion error.
 */
public class MemberLoginRequest extends BasicRequest<Member> {

    public MemberLoginRequest(String url, Listener<Member> listener) {
        super(url, listener);
    }


    @Override
    protected Member convert(Respond respond) {
        return null;
    }

}
