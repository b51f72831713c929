/*
 * Turns an image Uri into a file path through the MediaStore, and can swap in that image's
 * thumbnail path. It also shrinks an image file to fit a size limit and writes the result as PNG.
 * getImagePath resolves the Uri with getPathFromUri, looks up the MediaStore id with getIdForPath,
 * and then asks getThumbnailPath for a thumbnail. Lookup failures are printed and come back as
 * null or -1, so callers fall back to the plain image path.
 */
package com.norlelor.ms.notification.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	private final static String SCHEME_CONTENT = "content://";
	private final static String SCHEME_FILE = "file://";

	/**
	 * When smallest is false, this returns the resolved image path. When it is true and the path
	 * has a MediaStore id, the MICRO thumbnail is used first, then the MINI one, and the full path
	 * only if neither exists. The result is null when the Uri is neither content nor file scheme
	 * or the query fails.
	 */
	public static String getImagePath(ContentResolver cr, Uri imageURI, boolean smallest) {
		String path = null;
		String imagePath = ImageUtils.getPathFromUri(cr, imageURI);
		if ( smallest && imagePath != null) {
			long imageId = ImageUtils.getIdForPath(cr, imagePath);
			// getIdForPath gives -1 when neither volume has a matching row, so the thumbnail
			// lookup is skipped.
			if ( imageId > 0 ) {
				path = ImageUtils.getThumbnailPath(cr, imageId, MediaStore.Images.Thumbnails.MICRO_KIND);
				if ( path == null ) {
					path = ImageUtils.getThumbnailPath(cr, imageId, MediaStore.Images.Thumbnails.MINI_KIND);
				}
			}
		}
		return (path != null) ? path : imagePath;
	}

	public static String getThumbnailPath(ContentResolver cr, long imageId, int kind) {
		String thumbnailPath = null;
		Cursor cursor = null;
		try {
			// Any exception here, such as an empty cursor failing on getString, is printed and
			// leaves the result null.
			cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, imageId, kind, null);
			cursor.moveToFirst();
			thumbnailPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if ( cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return thumbnailPath;
	}

	public static String getPathFromUri(ContentResolver cr, Uri imageURI) {
		String imagePath = null;
		// This is a case-sensitive prefix check on the whole Uri string. Content Uris read the
		// DATA column through the resolver; file Uris use their path directly.
		if ( imageURI.toString().startsWith(SCHEME_CONTENT) ) {
			Cursor cursor = null;
			try {
				cursor = cr.query(imageURI, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				imagePath = cursor.getString(column_index);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if ( imageURI.toString().startsWith(SCHEME_FILE) ) {
			imagePath = imageURI.getPath();		
		}
		return imagePath;
	}

	/**
	 * Searches external images first, then internal ones. It returns the _ID of the first row
	 * whose DATA column equals path exactly.
	 */
	public static long getIdForPath(ContentResolver cr, String path) {
		Cursor cursor = null;
		Uri[] cUris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.INTERNAL_CONTENT_URI };
		for ( Uri cUri : cUris ) {
			try {
				cursor = cr.query(cUri, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
						new String[] { path }, null);
				if ( cursor != null && cursor.moveToFirst() ) {
					return cursor.getLong(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This finally block also runs after the return inside try, so the cursor is
				// closed before the id reaches the caller.
				try {
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	/**
	 * Decodes the bounds only, then picks a target whose longer side is capped at maxImageSize,
	 * keeping the aspect ratio. It decodes with an integer sample size and then scales exactly to
	 * the target.
	 */
	public static Bitmap resizeImageAndSaveOnSD(int maxImageSize, String in, String out) throws OutOfMemoryError, IOException {
		float maxImageSizeFloat = maxImageSize;
		int widthTmp = 0, heightTmp = 0;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(in, o);

		// A square image larger than the limit is scaled by its width, the same as its height.
		if (o.outWidth >= o.outHeight && o.outWidth > maxImageSize) {
			// Example: a 4000x3000 image with a limit of 1000 gives 1000 by (1000/4000)*3000 =
			// 750. Images already within the limit keep their size.
			widthTmp = maxImageSize;
			heightTmp = (int) (maxImageSizeFloat / o.outWidth * o.outHeight);
		} else if (o.outHeight > o.outWidth && o.outHeight > maxImageSize) {
			heightTmp = maxImageSize;
			widthTmp = (int) (maxImageSizeFloat / o.outHeight * o.outWidth);
		} else {
			widthTmp = o.outWidth;
			heightTmp = o.outHeight;
		}

		// For the example this is min(4000/1000, 3000/750) = 4, so the decoder returns about
		// 1000x750. Integer division rounds down, so the sampled bitmap is not made smaller than
		// the target.
		o.inSampleSize = Math.min(o.outWidth / widthTmp, o.outHeight / heightTmp);
		// Without this reset the second decode would again read only the bounds and return no
		// pixels.
		o.inJustDecodeBounds = false;
		Bitmap bitmapTmp = BitmapFactory.decodeFile(in, o);

		// These factors map whatever size sampling produced onto the exact target size.
		float scaleWidth = ((float) widthTmp) / bitmapTmp.getWidth();
		float scaleHeight = ((float) heightTmp) / bitmapTmp.getHeight();

		// Resize image
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapTmp, 0, 0, bitmapTmp.getWidth(), bitmapTmp.getHeight(), matrix, true);

		// Save to SD
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 is ignored.
		resizedBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapdata = bos.toByteArray();

		File outFile = new File(out);
		if (!outFile.exists()) {
			try {
				outFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileOutputStream fos = null;
		try {
			// Opening the stream truncates an existing file, so out is overwritten. Write errors
			// reach the caller, while close errors are only printed.
			fos = new FileOutputStream(outFile);
			fos.write(bitmapdata);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The scaled bitmap is returned in memory as well as saved to out.
		return resizedBitmap;
	}
}
