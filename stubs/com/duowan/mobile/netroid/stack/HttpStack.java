// Stand-in for the Netroid HTTP library: sends a request and returns the raw HTTP answer.
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.Request;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface HttpStack {

    HttpResponse performRequest(Request<?> request) throws IOException;
}
