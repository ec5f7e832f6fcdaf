// Stand-in for the Netroid HTTP library: worker threads that perform requests (or answer them from
// the disk cache) and deliver the outcome to the listeners on the main looper.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.cache.DiskCache;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {

    private final Network mNetwork;
    private final DiskCache mCache;
    private final Thread[] mWorkers;
    private final BlockingQueue<Request<?>> mQueue = new LinkedBlockingQueue<Request<?>>();
    private final Delivery mDelivery = new MainLooperDelivery();

    /** cache may be null. */
    public RequestQueue(Network network, int threadPoolSize, DiskCache cache) {
        mNetwork = network;
        mCache = cache;
        mWorkers = new Thread[threadPoolSize];
    }

    public synchronized void start() {
        stop();
        for (int i = 0; i < mWorkers.length; i++) {
            mWorkers[i] = new Thread("netroid-" + i) {
                @Override
                public void run() {
                    while (true) {
                        Request<?> request;
                        try {
                            request = mQueue.take();
                        } catch (InterruptedException e) {
                            return;
                        }
                        perform(request);
                    }
                }
            };
            mWorkers[i].setDaemon(true);
            mWorkers[i].start();
        }
    }

    public synchronized void stop() {
        for (int i = 0; i < mWorkers.length; i++) {
            if (mWorkers[i] != null) {
                mWorkers[i].interrupt();
                mWorkers[i] = null;
            }
        }
    }

    public <T> Request<T> add(Request<T> request) {
        mQueue.add(request);
        return request;
    }

    private <T> void perform(Request<T> request) {
        try {
            request.prepare();
            boolean cacheable = mCache != null && request.getCacheExpireTime() > 0;
            NetworkResponse networkResponse = null;
            if (cacheable && !request.isForceUpdate()) {
                networkResponse = mCache.get(request.getUrl());
            }
            boolean fromCache = networkResponse != null;
            if (!fromCache) {
                networkResponse = mNetwork.performRequest(request, mDelivery);
            }
            Response<T> response = request.parseNetworkResponse(networkResponse);
            if (cacheable && !fromCache && networkResponse.statusCode == 200 && response.isSuccess()) {
                mCache.put(request.getUrl(), networkResponse,
                        System.currentTimeMillis() + request.getCacheExpireTime());
            }
            mDelivery.postResponse(request, response);
        } catch (NetroidError e) {
            mDelivery.postError(request, e);
        } catch (Exception e) {
            mDelivery.postError(request, new NetroidError(e));
        }
    }

    private static class MainLooperDelivery implements Delivery {

        @Override
        public <T> void postResponse(final Request<T> request, final Response<T> response) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only onSuccess or onError and then onFinish reach the listener here, while
                    // Netroid's queue also calls other Listener callbacks, such as onPreExecute
                    // before the request runs.
                    if (response.isSuccess()) {
                        request.deliverSuccess(response.result);
                    } else {
                        request.deliverError(response.error);
                    }
                    request.deliverFinish();
                }
            });
        }

        @Override
        public void postError(final Request<?> request, final NetroidError error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    request.deliverError(error);
                    request.deliverFinish();
                }
            });
        }
    }
}
