package com.norlelor.asset.advertising.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Turns cached image files back into bitmaps for ImageCache.
 */
public class BitMapLRU {

	/**
	 * Decodes the image file at the given absolute path. Null when the file is missing or cannot
	 * be decoded, so the caller fetches the image again.
	 */
	public static Bitmap createBitmap(String path)
	{
		return BitmapFactory.decodeFile(path);
	}
}
