// Stand-in for the Netroid HTTP library: answers stored on disk by URL until their expiry time.
package com.duowan.mobile.netroid.cache;

import com.duowan.mobile.netroid.NetworkResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DiskCache {

    private final File mDir;
    private final int mMaxSize;

    public DiskCache(File dir, int maxSize) {
        mDir = dir;
        mMaxSize = maxSize;
    }

    /** The stored answer for the key, or null when there is none or it has expired. */
    public synchronized NetworkResponse get(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            long expireAt = in.readLong();
            if (expireAt < System.currentTimeMillis()) {
                in.close();
                file.delete();
                return null;
            }
            int statusCode = in.readInt();
            String charset = in.readUTF();
            int headerCount = in.readInt();
            Map<String, String> headers = new HashMap<String, String>();
            for (int i = 0; i < headerCount; i++) {
                headers.put(in.readUTF(), in.readUTF());
            }
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new NetworkResponse(statusCode, data, headers, charset);
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    /** Stores the answer until expireAt (milliseconds since the epoch). */
    public synchronized void put(String key, NetworkResponse response, long expireAt) {
        mDir.mkdirs();
        File file = fileFor(key);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeLong(expireAt);
            out.writeInt(response.statusCode);
            out.writeUTF(response.charset == null ? "UTF-8" : response.charset);
            Map<String, String> headers = response.headers == null ? new HashMap<String, String>() : response.headers;
            out.writeInt(headers.size());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(response.data.length);
            out.write(response.data);
        } catch (IOException e) {
            file.delete();
            return;
        }
        trim();
    }

    /** Deletes the oldest files while the folder is larger than the maximum size. */
    private void trim() {
        File[] files = mDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > mMaxSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String key) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(mDir, String.format("%032x", new BigInteger(1, hash)));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
