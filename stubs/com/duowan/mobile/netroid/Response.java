// Stand-in for the Netroid HTTP library: the parsed outcome of a request, a result or an error.
package com.duowan.mobile.netroid;

public class Response<T> {

    public final T result;
    public final NetroidError error;
    /** The answer the result was parsed from (null for errors). */
    public final NetworkResponse networkResponse;

    private Response(T result, NetroidError error, NetworkResponse networkResponse) {
        this.result = result;
        this.error = error;
        this.networkResponse = networkResponse;
    }

    public static <T> Response<T> success(T result, NetworkResponse response) {
        return new Response<T>(result, null, response);
    }

    public static <T> Response<T> error(NetroidError error) {
        return new Response<T>(null, error, null);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
