// Stand-in for the Netroid HTTP library: an HttpStack over HttpURLConnection (so the JVM's proxy
// settings apply). The answer's entity streams the body; reading it to the end closes the connection.
package com.duowan.mobile.netroid.stack;

import com.duowan.mobile.netroid.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class HurlStack implements HttpStack {

    private static final int TIMEOUT_MS = 20000;

    private final String mUserAgent;
    private final SSLSocketFactory mSslSocketFactory;

    /** userAgent and sslSocketFactory may be null (JVM defaults). */
    public HurlStack(String userAgent, SSLSocketFactory sslSocketFactory) {
        mUserAgent = userAgent;
        mSslSocketFactory = sslSocketFactory;
    }

    @Override
    public HttpResponse performRequest(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        if (mSslSocketFactory != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(mSslSocketFactory);
        }
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.getMethod() == Request.Method.POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The POST goes out with an empty body, while Netroid's HurlStack writes the request's
            // body here.
            connection.getOutputStream().close();
        } else {
            // Any method other than POST is sent as GET here, while Netroid's stack sends its
            // other methods, such as PUT and DELETE, as they are.
            connection.setRequestMethod("GET");
        }

        int statusCode = connection.getResponseCode();
        if (statusCode == -1) {
            connection.disconnect();
            throw new IOException("No valid HTTP answer from " + request.getUrl());
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), statusCode, connection.getResponseMessage()));
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            String name = connection.getHeaderFieldKey(i);
            if (name != null) {
                response.addHeader(name, connection.getHeaderField(i));
            }
        }
        InputStream body;
        try {
            body = connection.getInputStream();
        } catch (IOException e) {
            body = connection.getErrorStream();
        }
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(body);
            entity.setContentLength(connection.getContentLength());
            entity.setContentType(connection.getContentType());
            entity.setContentEncoding(connection.getContentEncoding());
            response.setEntity(entity);
        }
        return response;
    }
}
