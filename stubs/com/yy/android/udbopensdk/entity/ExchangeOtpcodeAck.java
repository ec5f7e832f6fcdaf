// Stand-in for the sign-in SDK: answer to an access-token exchange, holding the jump tokens.
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

import java.util.ArrayList;
import java.util.List;

public class ExchangeOtpcodeAck implements IUdbResult {

    public static class JumpToken {
        public String token;
    }

    public List<JumpToken> jump_tokens = new ArrayList<JumpToken>();
}
