/*
 * Stand-in for the maker's fork of Volley's Volley helper (replaces the stock class of the same
 * name). Only the member the app calls: a request queue for images with its own disk cache.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    /**
     * A started queue whose disk cache lives in {@code cacheDir/cacheDirName}, at most
     * maxDiskBytes bytes.
     */
    public static RequestQueue newImageRequestQueue(Context context, String cacheDirName, int maxDiskBytes) {
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, maxDiskBytes),
                new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }
}
