package com.norlelor.asset.advertising.data;

import android.content.Context;

import com.norlelor.asset.advertising.shard.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Keeps the last banner feed (the JSON string from the ad server) of each adview id, in
 * AdBanners.json under a subfolder of the tietoAdview app directory, so the banners can be shown
 * offline. Saving and loading use the same file.
 */
public class BannerCache {

	private static final int BANNER_BUFFERSIZE = 1024;
	private static final String LOG_TAG = "BannerCache";
	private static final String AD_FOLDER_NAME = "tietoAdview";
	private static final String BANNER_FILE_NAME = "AdBanners.json";
	private static final String ENCODING = "UTF-8";
	private Context mContext;

	public BannerCache(Context context)
	{
		mContext = context;
	}

	private File getBannerFile(String adViewId)
	{
		return new File(new File(mContext.getDir(AD_FOLDER_NAME, Context.MODE_PRIVATE), adViewId), BANNER_FILE_NAME);
	}

	/**
	 * Replaces the feed stored for the adview id with adContent.
	 */
	public void saveBannerToCache(String adViewId, String adContent)
	{
		File bannerFile = getBannerFile(adViewId);
		// mkdir returns false if the folder already exists, so isDirectory lets an existing folder
		// pass.
		if(bannerFile.getParentFile().mkdir() || bannerFile.getParentFile().isDirectory())
		{
			try {
				FileOutputStream fos = new FileOutputStream(bannerFile);
				OutputStreamWriter osWriter = new OutputStreamWriter(fos, ENCODING);
				osWriter.write(adContent);
				osWriter.flush();
				osWriter.close();
			} catch (FileNotFoundException e) {
				LogUtil.e(LOG_TAG, "file not found" + e.toString());
			} catch (IOException e) {
				LogUtil.e(LOG_TAG, "file io exception" + e.toString());
			}
		}
	}

	/**
	 * The whole feed stored for the adview id; null when none was saved (FileNotFoundException)
	 * or it cannot be read.
	 */
	public String loadBannerFromCache(String adViewId)
	{
		StringBuilder adContent = new StringBuilder();
		char[] buffer = new char[BANNER_BUFFERSIZE];
		try {
			InputStreamReader isr = new InputStreamReader(new FileInputStream(getBannerFile(adViewId)),
					ENCODING);
			int count;
			while((count = isr.read(buffer)) != -1)
			{
				adContent.append(buffer, 0, count);
			}
			isr.close();
		} catch (FileNotFoundException e) {
			LogUtil.e(LOG_TAG, "loadBannerFromCache FileNotFoundException e=" + e.toString());
			return null;
		} catch (IOException e) {
			LogUtil.e(LOG_TAG, "loadBannerFromCache IOException e=" + e.toString());
			return null;
		}
		return adContent.toString();
	}
}
