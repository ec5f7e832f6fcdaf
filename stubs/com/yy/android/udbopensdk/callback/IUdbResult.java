// Stand-in for the sign-in SDK: marker of the results handed to OnResultListener.onResult.
package com.yy.android.udbopensdk.callback;

public interface IUdbResult {
}
