// Stand-in for the Netroid HTTP library: a request for a URL, its headers, cache settings and listener.
package com.duowan.mobile.netroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private final Listener<T> mListener;
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
    private boolean mForceUpdate;
    private long mCacheExpireTime;

    public Request(String url, Listener<T> listener) {
        this(Method.GET, url, listener);
    }

    public Request(int method, String url, Listener<T> listener) {
        mMethod = method;
        mUrl = url;
        mListener = listener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Several values under one name are sent as one header, joined with "; ". */
    public synchronized void addHeader(String name, String value) {
        String old = mHeaders.get(name);
        mHeaders.put(name, old == null ? value : old + "; " + value);
    }

    public synchronized Map<String, String> getHeaders() {
        return new LinkedHashMap<String, String>(mHeaders);
    }

    /** When true, a cached answer is not used. */
    public void setForceUpdate(boolean forceUpdate) {
        mForceUpdate = forceUpdate;
    }

    public boolean isForceUpdate() {
        return mForceUpdate;
    }

    /** How long the answer may be served from the disk cache; without it the request is not cached. */
    public void setCacheExpireTime(TimeUnit unit, int amount) {
        mCacheExpireTime = unit.toMillis(amount);
    }

    /** In milliseconds; 0 means not cached. */
    public long getCacheExpireTime() {
        return mCacheExpireTime;
    }

    /** Called on the worker thread before the request is performed. */
    public void prepare() {
    }

    /** Reads the body of the answer. */
    public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException, ServerError {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return new byte[0];
        }
        InputStream in = entity.getContent();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    void deliverSuccess(T result) {
        if (mListener != null) {
            mListener.onSuccess(result);
        }
    }

    void deliverError(NetroidError error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }

    void deliverFinish() {
        if (mListener != null) {
            mListener.onFinish();
        }
    }
}
