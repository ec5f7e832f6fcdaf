// Stand-in for the sign-in SDK: result callback (called on the caller's thread).
package com.yy.android.udbopensdk.callback;

public interface OnResultListener {
    void onFail(String s);

    void onResult(IUdbResult result);
}
