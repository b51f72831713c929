package com.norlelor.asset.retailapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads one image over HTTP on a background thread and hands the decoded bitmap to its
 * listener on the UI thread.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    private Handler mHandler = null;
    private OnDownloadAsyncListener mListener = null;

    /**
     * @param context any context; its main looper is the thread the listener is called on
     */
    public ImageDownloader(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void setOnDownloadAsyncListener(OnDownloadAsyncListener listener) {
        mListener = listener;
    }

    /**
     * Starts the download of the image at url. The listener then gets the url, the given object
     * and the bitmap, or a null bitmap if the image could not be downloaded or decoded.
     * 
     * @param url image address
     * @param object caller's value passed back to the listener unchanged
     */
    public void downloadAsync(final String url, final Object object) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onDownloadAsyncReady(url, object, bitmap);
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private Bitmap download(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new URL(url).openStream();
            // decodeStream gives null when the data is not an image.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.d(TAG, "Download failed: " + url + " " + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        return bitmap;
    }

    /**
     * Called on the UI thread when a download started by downloadAsync ends.
     */
    public interface OnDownloadAsyncListener {
        public void onDownloadAsyncReady(String url, Object object, Bitmap result);
    }
}
