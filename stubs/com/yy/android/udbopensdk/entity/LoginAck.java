// Stand-in for the sign-in SDK: answer to a sign-in (resCode 0 = signed in, 3 = wrong password).
package com.yy.android.udbopensdk.entity;

import com.yy.android.udbopensdk.callback.IUdbResult;

public class LoginAck implements IUdbResult {

    public static class LoginData {
        public long yyUid;
        public String accessToken;
    }

    public int resCode;
    public LoginData loginData = new LoginData();
}
