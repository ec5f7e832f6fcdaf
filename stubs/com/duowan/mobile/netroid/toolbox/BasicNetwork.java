// Stand-in for the Netroid HTTP library: performs requests through an HttpStack and turns the
// answer (any status) into a NetworkResponse; failures to talk to the server become NetroidErrors.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Network;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.stack.HttpStack;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class BasicNetwork implements Network {

    private final HttpStack mHttpStack;
    private final String mCharset;

    /** charset is used for bodies whose Content-Type names none. */
    public BasicNetwork(HttpStack httpStack, String charset) {
        mHttpStack = httpStack;
        mCharset = charset;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request, Delivery delivery) throws NetroidError {
        try {
            HttpResponse httpResponse = mHttpStack.performRequest(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            byte[] data = request.handleResponse(httpResponse, delivery);
            Map<String, String> headers = new HashMap<String, String>();
            for (Header header : httpResponse.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }
            // Any status, 4xx and 5xx included, comes back as a NetworkResponse here, while
            // Netroid's BasicNetwork throws an error for answers outside the 2xx range.
            return new NetworkResponse(statusCode, data, headers, charsetOf(httpResponse));
        } catch (IOException e) {
            throw new NetroidError(e);
        }
    }

    private String charsetOf(HttpResponse response) {
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType != null) {
            for (String part : contentType.getValue().split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return mCharset;
    }
}
