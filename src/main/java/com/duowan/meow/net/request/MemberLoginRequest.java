/*
 * Login request whose successful Respond payload becomes a Member; status handling and JSON
 * decoding come from BasicRequest.
 */
package com.duowan.meow.net.request;

import com.duowan.meow.bean.Member;
import com.duowan.meow.bean.Respond;
import com.duowan.mobile.netroid.Listener;

public class MemberLoginRequest extends BasicRequest<Member> {

    public MemberLoginRequest(String url, Listener<Member> listener) {
        super(url, listener);
    }


    @Override
    protected Member convert(Respond respond) {
        return respond.convert(Member.class);
    }

}
