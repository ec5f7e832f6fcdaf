// Stand-in for the Netroid HTTP library: hands the outcome of a request to its listener.
package com.duowan.mobile.netroid;

public interface Delivery {

    <T> void postResponse(Request<T> request, Response<T> response);

    void postError(Request<?> request, NetroidError error);
}
