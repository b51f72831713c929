/*
 * Stores bitmaps as JPEG files in a private app directory chosen by the adview id through
 * Context.getDir, and loads them back by handing the absolute path to BitMapLRU.createBitmap.
 * After each successful write it totals the bytes under that directory, walking any
 * subdirectories, and once the total reaches the limit it deletes up to four of the files with the
 * oldest modification times. Lookups compare the requested name against the directory listing.
 */
package com.norlelor.asset.advertising.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.norlelor.asset.advertising.shard.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

public class ImageCache {

	private final static int COMPRESS_QUALITY = 100;
	/**
	 * Upper bound on files removed per trim; a directory holding fewer files than this loses all
	 * of them.
	 */
	private static final long DELETE_COUNT = 4;
	/**
	 * 1024*1024 = 1,048,576 bytes; the comparison uses >=, so a directory of exactly this size
	 * already counts as oversized.
	 */
	private static final long MAX_CACHE_SIZE = 1024*1024;
	private static final String LOG_TAG = "ImageCache";
	private Context mContext;
	
	
	public ImageCache(Context context)
	{
		mContext = context;		
	}
	
	//bitmap is stored as JPEG format
	public boolean saveImageToCache(String fileName, Bitmap bitmap, String adviewId)
	{
		boolean save = true;
		// use local folder
		File imageFile = new File (mContext.getDir(adviewId, Context.MODE_PRIVATE), fileName);
		
		try {
			FileOutputStream fos = new FileOutputStream( imageFile );
			bitmap.compress( Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, fos );
			fos.flush();
			fos.close();
			
			// The size check runs after the new file is written, so its bytes count toward the
			// limit.
			if(isCacheOverSized(adviewId))
			{
				LogUtil.e(LOG_TAG, "ooops cache is oversized");
				deleteOlderImageFromCache(adviewId);
			}
			
		} catch (FileNotFoundException e) {
			save = false;
			LogUtil.e(LOG_TAG, "file not found" + e.toString());
		} catch (IOException e) {
			save = false;
			LogUtil.e(LOG_TAG, "file io exception" + e.toString());
		}
		
		return save;
	}
	
	public Bitmap loadImageFromCache(String imageFileName, String adviewId)
	{
		// Resolves to the same directory saveImageToCache writes into, so the name must match the
		// fileName used when saving.
		String absoluteFileName = mContext.getDir(adviewId, Context.MODE_PRIVATE).getAbsolutePath() + "/" + imageFileName;
		return BitMapLRU.createBitmap(absoluteFileName);
	}

	public void deleteOlderImageFromCache(String adviewId)
	{
		File cacheDir = mContext.getDir(adviewId, Context.MODE_PRIVATE);
		File[] cachedImages = cacheDir.listFiles();		
		HashMap<String, File> imageMap = new HashMap<String, File>();
		long[] modifiedTime = new long[cachedImages.length];
		
		for(int i = 0; i < cachedImages.length; i++)
		{
			imageMap.put(Long.toString(cachedImages[i].lastModified()), cachedImages[i]);
			modifiedTime[i] =  cachedImages[i].lastModified();
		}
		
		// An ascending sort puts the oldest timestamps first, e.g. times 300, 100, 200 become 100,
		// 200, 300, and each is mapped back to its file through imageMap.
		Arrays.sort(modifiedTime);
		
		// The bound is the smaller of the file count and DELETE_COUNT: ten files give four
		// deletions, three files give three.
		for(int j = 0; j < (cachedImages.length > DELETE_COUNT ? DELETE_COUNT : cachedImages.length); j++)
		{
			File fileToBeDelete = imageMap.get(Long.toString(modifiedTime[j]));
			if ( fileToBeDelete.delete() )
				LogUtil.d(LOG_TAG, "Delete file success ");
		}
	}
			
	public boolean findImageInCache(String imageName, String adviewId)
	{
		String[] cachedImageList= getCachedImageList(adviewId);
		
		// list() returns null when the directory cannot be listed, which is reported as not found.
		if(cachedImageList != null)
		{
			for(int i = 0; i < cachedImageList.length; i++)
			{
				// Exact, case-sensitive match on the bare file name.
				if(cachedImageList[i].equals(imageName))
				{
					LogUtil.d(LOG_TAG, "find bitmap in cache imageName = "  + imageName);
					return true;
				}
			}		
		}
		
		return false;		
	}
	
	public String[] getCachedImageList(String adviewId)
	{
		File imageDir = mContext.getDir(adviewId, Context.MODE_PRIVATE);
		return  imageDir.list();
	}
	
	public boolean isCacheOverSized(String adviewId)
	{
		if(getImageCacheSize(adviewId) >= MAX_CACHE_SIZE)
			return true;
		else
			return false;
	}

	private long getImageCacheSize(String adviewId)
	{
		long directorySize = 0;
		File imageDir = mContext.getDir(adviewId,Context.MODE_PRIVATE);
		Stack<File> imageDirStack = new Stack<File>();
		imageDirStack.clear();
		imageDirStack.push(imageDir);
		// Depth-first walk with an explicit stack: subdirectories are pushed for later, and only
		// plain files add their length.
		while(!imageDirStack.isEmpty())
		{
			File currentDir = imageDirStack.pop();
			File[] fileList = currentDir.listFiles();
			for (int i= 0; i<fileList.length; i++)
			{
				if(fileList[i].isDirectory())
					imageDirStack.push(fileList[i]);
				else
				{
					directorySize = directorySize + fileList[i].length();
				}	
			}
		}
		return directorySize;
	}


}
