// Stand-in for the Netroid HTTP library: downloads URLs into files through the request queue, at most
// parallelCount at a time; listeners are called on the main looper.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Delivery;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.NetworkResponse;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;
import com.duowan.mobile.netroid.Response;
import com.duowan.mobile.netroid.ServerError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class FileDownloader {

    private final RequestQueue mRequestQueue;
    private final int mParallelCount;
    private final LinkedList<DownloadController> mControllers = new LinkedList<DownloadController>();

    public FileDownloader(RequestQueue queue, int parallelCount) {
        mRequestQueue = queue;
        mParallelCount = parallelCount;
    }

    /** Downloads url into the file storeFilePath; listener (may be null) gets onSuccess(null) or onError, then onFinish. */
    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        DownloadController controller = new DownloadController(storeFilePath, url, listener);
        synchronized (this) {
            mControllers.add(controller);
        }
        schedule();
        return controller;
    }

    private synchronized void schedule() {
        int running = 0;
        for (DownloadController controller : mControllers) {
            if (controller.mStarted) {
                running++;
            }
        }
        for (DownloadController controller : mControllers) {
            if (running >= mParallelCount) {
                break;
            }
            if (!controller.mStarted) {
                controller.start();
                running++;
            }
        }
    }

    private void finished(DownloadController controller) {
        synchronized (this) {
            mControllers.remove(controller);
        }
        schedule();
    }

    /** One download, waiting or running. */
    public class DownloadController {
        private final String mStoreFilePath;
        private final String mUrl;
        private final Listener<Void> mListener;
        private boolean mStarted;

        DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            mStoreFilePath = storeFilePath;
            mUrl = url;
            mListener = listener;
        }

        /**
         * Unlike Netroid's controller, this one has no pause, resume or discard, so a started
         * download runs until its request finishes.
         */
        void start() {
            mStarted = true;
            mRequestQueue.add(new FileDownloadRequest(mStoreFilePath, mUrl, new Listener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    if (mListener != null) {
                        mListener.onSuccess(response);
                    }
                }

                @Override
                public void onError(NetroidError error) {
                    if (mListener != null) {
                        mListener.onError(error);
                    }
                }

                @Override
                public void onFinish() {
                    if (mListener != null) {
                        mListener.onFinish();
                    }
                    finished(DownloadController.this);
                }
            }));
        }
    }

    /** Writes a 200 answer's body into the file; other answers are errors. */
    private static class FileDownloadRequest extends Request<Void> {
        private final File mFile;

        FileDownloadRequest(String storeFilePath, String url, Listener<Void> listener) {
            super(url, listener);
            mFile = new File(storeFilePath);
        }

        @Override
        public byte[] handleResponse(HttpResponse response, Delivery delivery) throws IOException, ServerError {
            HttpEntity entity = response.getEntity();
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                return super.handleResponse(response, delivery);
            }
            File parent = mFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = entity.getContent();
            // The body is written from the start straight into the target file, with no progress
            // reports; Netroid's downloader resumes partial downloads through a temporary file and
            // a Range request.
            try (OutputStream out = new FileOutputStream(mFile)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new byte[0];
        }

        @Override
        protected Response<Void> parseNetworkResponse(NetworkResponse response) {
            if (response.statusCode != 200) {
                return Response.error(new ServerError(response));
            }
            return Response.success(null, response);
        }
    }
}
