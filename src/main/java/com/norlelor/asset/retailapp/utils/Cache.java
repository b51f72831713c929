package com.norlelor.asset.retailapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Application-wide in-memory image cache: bitmaps keyed by their URL, downloaded through
 * ImageDownloader when missing. While resource checking is on, the cache keeps its bitmaps within
 * a share of the heap by dropping the least recently used ones; screens showing many images at
 * once switch the check off while they are alive.
 */
public class Cache {
    /** The bitmaps may take up to 1/MEMORY_SHARE of the maximum heap while checking is on. */
    private static final int MEMORY_SHARE = 8;

    private static Cache sInstance = null;

    private Context mContext = null;
    /** Access-ordered, so iteration starts with the least recently used bitmap. */
    private LinkedHashMap<String, Bitmap> mBitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);
    private long mSize = 0;
    private long mMaxSize = Runtime.getRuntime().maxMemory() / MEMORY_SHARE;
    private boolean mCheckResources = true;

    private Cache(Context context) {
        mContext = context;
    }

    /**
     * Returns the one cache of the application, creating it on first use.
     * 
     * @param context any context; the cache keeps its application context
     */
    public static synchronized Cache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Cache(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Removes all bitmaps.
     */
    public void clear() {
        mBitmaps.clear();
        mSize = 0;
    }

    /**
     * Switches the memory check on or off. Switching it on trims the cache at once.
     */
    public void setCheckResources(boolean checkResources) {
        mCheckResources = checkResources;
        if (mCheckResources) {
            trim();
        }
    }

    /**
     * Returns the cached bitmap of url, or null if it is not cached. When download is true, a
     * missing bitmap is also downloaded into the cache.
     */
    public Bitmap getBitmap(String url, boolean download) {
        Bitmap bitmap = mBitmaps.get(url);
        if (bitmap == null && download) {
            downloadAsync(url, null);
        }
        return bitmap;
    }

    /**
     * Stores bitmap as the image of url, replacing an earlier one.
     */
    public void setBitmap(String url, Bitmap bitmap) {
        Bitmap old = mBitmaps.put(url, bitmap);
        if (old != null) {
            mSize -= sizeOf(old);
        }
        mSize += sizeOf(bitmap);
        if (mCheckResources) {
            trim();
        }
    }

    /**
     * Shows the image of url in view: at once if cached, otherwise when its download is done. A
     * failed download leaves the view as it is.
     */
    public void setImageBitmap(String url, ImageView view) {
        Bitmap bitmap = mBitmaps.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            downloadAsync(url, view);
        }
    }

    /**
     * Downloads url into the cache and, if view is not null, shows the bitmap in it.
     */
    private void downloadAsync(String url, ImageView view) {
        ImageDownloader downloader = new ImageDownloader(mContext);
        downloader.setOnDownloadAsyncListener(new ImageDownloader.OnDownloadAsyncListener() {
            @Override
            public void onDownloadAsyncReady(String url, Object object, Bitmap result) {
                if (result != null) {
                    setBitmap(url, result);
                    if (object != null) {
                        ((ImageView) object).setImageBitmap(result);
                    }
                }
            }
        });
        downloader.downloadAsync(url, view);
    }

    /**
     * Drops least recently used bitmaps until the cache fits its share of the heap. The bitmaps are
     * not recycled, as views may still show them.
     */
    private void trim() {
        Iterator<Map.Entry<String, Bitmap>> it = mBitmaps.entrySet().iterator();
        while (mSize > mMaxSize && it.hasNext()) {
            mSize -= sizeOf(it.next().getValue());
            it.remove();
        }
    }

    private static long sizeOf(Bitmap bitmap) {
        return (long) bitmap.getRowBytes() * bitmap.getHeight();
    }
}
