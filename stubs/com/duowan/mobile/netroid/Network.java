// Stand-in for the Netroid HTTP library: performs a request over the network.
package com.duowan.mobile.netroid;

public interface Network {

    /** Any HTTP status is returned; failures to talk to the server throw. */
    NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError;
}
