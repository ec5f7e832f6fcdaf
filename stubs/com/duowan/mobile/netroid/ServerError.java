// Stand-in for the Netroid HTTP library: an error answer from the server.
package com.duowan.mobile.netroid;

public class ServerError extends NetroidError {

    public ServerError(NetworkResponse response) {
        super(response);
    }
}
