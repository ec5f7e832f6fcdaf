// Stand-in for the Netroid HTTP library: callbacks of a request, called on the main looper.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    /** Called after onSuccess or onError. */
    public void onFinish() {
    }
}
