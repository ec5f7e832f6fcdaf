// Stand-in for the Netroid HTTP library: the error of a failed request.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

    /** The answer that caused the error, or null. */
    public final NetworkResponse networkResponse;

    public NetroidError(String message) {
        super(message);
        networkResponse = null;
    }

    public NetroidError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public NetroidError(NetworkResponse response) {
        networkResponse = response;
    }
}
