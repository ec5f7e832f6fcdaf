// Stand-in for the sign-in SDK: an in-memory sign-in service. An account name signs in with the
// password it first signed in with; access tokens it issued can be exchanged for a jump token
// "<yyuid>:<random>" that the backend stand-in reads. Results are delivered on the main looper.
package com.yy.android.udbopensdk;

import android.os.Handler;
import android.os.Looper;

import com.yy.android.udbopensdk.callback.IUdbResult;
import com.yy.android.udbopensdk.callback.OnResultListener;
import com.yy.android.udbopensdk.entity.ExchangeOtpcodeAck;
import com.yy.android.udbopensdk.entity.LoginAck;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum OpenUdbSdk {
    INSTANCE;

    public static final int RES_OK = 0;
    public static final int RES_WRONG_PASSWORD = 3;

    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    /** Issued access token -> yyuid. */
    private final Map<String, Long> mTokens = new ConcurrentHashMap<String, Long>();
    private final SecureRandom mRandom = new SecureRandom();

    public void staticLogin(String account, String password, OnResultListener listener) {
        String known = mPasswords.putIfAbsent(account, password);
        LoginAck ack = new LoginAck();
        ack.loginData.yyUid = uidOf(account);
        if (known == null || known.equals(password)) {
            ack.resCode = RES_OK;
            ack.loginData.accessToken = randomHex();
            mTokens.put(ack.loginData.accessToken, ack.loginData.yyUid);
        } else {
            ack.resCode = RES_WRONG_PASSWORD;
        }
        deliver(listener, ack, null);
    }

    public void ExchangeOtpcodeByAccessToken(long yyuid, String accessToken, String[] appids,
            String[] jumpAppids, OnResultListener listener) {
        Long owner = accessToken == null ? null : mTokens.get(accessToken);
        if (owner == null || owner.longValue() != yyuid) {
            deliver(listener, null, "invalid access token");
            return;
        }
        ExchangeOtpcodeAck ack = new ExchangeOtpcodeAck();
        ExchangeOtpcodeAck.JumpToken jump = new ExchangeOtpcodeAck.JumpToken();
        jump.token = yyuid + ":" + randomHex();
        ack.jump_tokens.add(jump);
        deliver(listener, ack, null);
    }

    private static void deliver(final OnResultListener listener, final IUdbResult result, final String fail) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onResult(result);
                } else {
                    listener.onFail(fail);
                }
            }
        });
    }

    /** Forgets the access tokens issued so far (the accounts and their passwords stay). */
    public void clearDbAccount() {
        mTokens.clear();
    }

    private static long uidOf(String account) {
        return 100000L + (account.hashCode() & 0x3fffffff) % 900000000;
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
