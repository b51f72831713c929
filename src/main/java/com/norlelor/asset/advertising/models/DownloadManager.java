package com.norlelor.asset.advertising.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.norlelor.asset.advertising.data.Banner;
import com.norlelor.asset.advertising.data.BannerCache;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.data.ImageCache;
import com.norlelor.asset.advertising.shard.AdConfig;
import com.norlelor.asset.advertising.shard.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used for managing download tasks. for each advertising
 * banner a task is created and executed by calling method
 * DownLoadManager#getBanners().
 */
public abstract class DownloadManager {
	/** The download list. */
	private Map<Download, String> mDownloadList = new HashMap<Download, String>();

	/** Number of threads ongoing. */
	private int mOngoing = 0;

	/** Max number of threads started by getBanners simultaneously. */
	private static final int MAX_THREAD = 6;

	/** Number of attempts to download the banner content. */
	private static final int MAX_TRIES = 3;

	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = "DownloadManager";

	/**
	 * On finish call this method.
	 * 
	 * @param adViewId
	 *            the ad view id
	 * @param validityTimeout
	 *            the validity timeout
	 */
	public abstract void onFinish(String adViewId, int validityTimeout);

	/**
	 * On offline. banners are loaded from cache
	 * 
	 * @param adViewId
	 *            the ad view id
	 */
	public abstract void onOffline(String adViewId);

	/**
	 * On error.
	 * 
	 * @param adViewId
	 *            the ad view id
	 */
	public abstract void onError(String adViewId);

	/**
	 * Stop download for a particular banner. this method will cause stopping
	 * the downloading thread for a particular banner.
	 * 
	 * @param downLoad
	 *            the downloading task
	 */
	protected void stopDownload(Download downLoad) {
		// Cancellation is only requested; the thread stops when it next checks hasCanceled().
		if (downLoad != null) {
			LogUtil.d(LOG_TAG, "stopDownload");
			downLoad.requestCancel();
		}
	}

	/**
	 * Stop all banners downloading.
	 */
	public synchronized void stopDownloadAll() {
		Download downLoad;
		Iterator<Map.Entry<Download, String>> iter = mDownloadList.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<Download, String> entry = iter.next();
			downLoad = entry.getKey();
			if (downLoad != null)
				stopDownload(downLoad);
		}
	}

	/**
	 * Remove from pool of running threads a thread associated with particular
	 * banner and decrement number of threads running simultaneously by one.
	 * 
	 * @param downLoad
	 *            the down load
	 */
	protected synchronized void removeDownload(Download downLoad) {
		// Only started tasks count in mOngoing, so only they release a slot; the floor at zero
		// keeps the count from going negative.
		if (downLoad.isStarted()) {
			mDownloadList.remove(downLoad);
			if (mOngoing > 0) {
				mOngoing--;
			}
		} else
			mDownloadList.remove(downLoad);
	}

	/**
	 * Gets the banners.
	 * 
	 * @param context
	 *            the context
	 * @param mBanners
	 *            the banner sequence for a particular banner
	 */
	public synchronized void getBanners(Context context, BannersSequence mBanners) {
		Download newDownload = new Download(context, this, mBanners);
		mDownloadList.put(newDownload, mBanners.getAdViewId());
		// At most MAX_THREAD (6) tasks run at once; extra tasks stay in the map unstarted until
		// startNext() picks them up.
		if (mOngoing < MAX_THREAD) {
			newDownload.start();
			// Marked started here as well as in run(), so the task cannot be started twice by
			// startNext() before its thread runs.
			newDownload.setStart();
			mOngoing++;
		}
	}

	/**
	 * Start the download tasks that are not started yet.
	 */
	public synchronized void startNext() {
		Download downLoad;
		if (!mDownloadList.isEmpty()) {
			Iterator<Map.Entry<Download, String>> iter = mDownloadList.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<Download, String> entry = iter.next();
				downLoad = entry.getKey();
				// Starts waiting tasks only while fewer than MAX_THREAD (6) run.
				if (!downLoad.isStarted() && mOngoing < MAX_THREAD) {
					downLoad.start();
					downLoad.setStart();
					mOngoing++;
				}
			}
		}
	}

	/**
	 * Thread which realize the banners downloading In this class banners are
	 * retrieved from backend string of banners in json format is downloaded.
	 * All references for images are resolved and images are downloaded.
	 */
	class Download extends CancelableThread {
		/** The Download manager */
		private final DownloadManager mDManager;

		/** The banners for a particular view. */
		private BannersSequence mBanners;

		/** The image cache for banners images. */
		private ImageCache mImageCache;

		/** The banner cache. */
		private BannerCache mBannerCache;

		private Context mContext;

		private boolean mStarted;

		/**
		 * Instantiates a new job.
		 * 
		 * @param context
		 *            the context
		 * @param dManager
		 *            the download manager
		 * @param banners
		 *            the banners sequence
		 */
		public Download(Context context, DownloadManager dManager,
				BannersSequence banners) {
			mDManager = dManager;
			this.mBanners = banners;
			this.mContext = context;
			mStarted = false;
			mImageCache = new ImageCache(mContext);
			mBannerCache = new BannerCache(mContext);
		}

		/**
		 * isStarted.
		 * 
		 */
		public boolean isStarted() {
			return mStarted;
		}

		/**
		 * setStart.
		 * 
		 */
		protected void setStart() {
			mStarted = true;
		}

		/**
		 * Download banner json string from server and save it to cache.
		 * 
		 * @return true, if server's return is not null and banners image its
		 *         download and bitmaps are loaded.
		 */
		private boolean downloadBanners() {
			// Up to MAX_TRIES (3) requests; a null result means failure and an empty string
			// ends the loop yet counts as no content below.
			int timesTried = 1;
			String adContent = null;
			boolean result = false;
			// while downloading is not canceled try to download banner required
			// MAX_TRIES
			while (timesTried <= MAX_TRIES && !hasCanceled()) {
				adContent = getAdContent(mBanners);
				if (adContent != null)
					break;
				timesTried += 1;
			}

			// resolve received string to object
			if (adContent != null && !adContent.equals("")) {
				// adContent is saved to cache
				mBannerCache.saveBannerToCache(mBanners.getAdViewId(),
						adContent);
				// parse json string
				if (JsonParser.parseBanners(adContent, mBanners)) {
					// Banners are looked up by their index as a string key, "0" up to size minus
					// one.
					for (int i = 0; i < mBanners.getBannerCacheSize(); i++) {
						// After cancellation the remaining banners are skipped, but result still
						// becomes true.
						if (!hasCanceled()) {
							// type 0 is an image banner
							if (mBanners.getBanner(Integer.toString(i))
									.getBannerType() == Banner.BANNER_TYPE_BITMAP) {
								String imageName = mBanners.getBanner(
										Integer.toString(i)).getBannerName();
								Bitmap bitmap = null;
								// try to find image in cache
								if (mImageCache.findImageInCache(imageName,
										mBanners.getAdViewId())) {
									// if image exists load it from cache.
									bitmap = mImageCache.loadImageFromCache(
											imageName, mBanners.getAdViewId());
									// if image is not loaded get it from web.
									if (bitmap == null) {
										// A cached entry that fails to decode is fetched again,
										// but the fresh copy is not written back to the cache.
										bitmap = HttpRestClient
												.getBannerBitmap(mBanners
														.getBanner(
																Integer.toString(i))
														.getBannerUrl(),
														mBanners.getAdHost());
									}
								} else { // if image is not in cache get it from
											// web
									bitmap = HttpRestClient
											.getBannerBitmap(mBanners.getBanner(
													Integer.toString(i))
													.getBannerUrl(),
													mBanners.getAdHost());
									// save to cache
									if (bitmap != null)
										mImageCache.saveImageToCache(mBanners
												.getBanner(Integer.toString(i))
												.getBannerName(), bitmap,
												mBanners.getAdViewId());
								}
								// Bitmap may still be null if both cache and network failed; it is
								// stored anyway.
								mBanners.getBanner(Integer.toString(i))
										.setBannerBitmap(bitmap);
							}
						}
					}
					result = true;
				} else
					result = false;
			} else
				result = false;
			return result;
		}

		/**
		 * Download banners from cache.
		 * 
		 * @param adviewId
		 *            the adview id
		 * @return true, if successful
		 */
		public boolean getOfflineBanners(String adviewId) {
			Bitmap bitmap;
			boolean result = false;
			// get banner json string from cache
			String adContent = mBannerCache.loadBannerFromCache(adviewId);
			// The cached content is written back under the same view id before parsing.
			if (adContent != null && !adContent.equals("")) {
				mBannerCache.saveBannerToCache(mBanners.getAdViewId(),
						adContent);
				if (JsonParser.parseBanners(adContent, mBanners)) {
					for (int i = 0; i < mBanners.getBannerCacheSize(); i++) {

						// type 0 is an image banner
						if (mBanners.getBanner(Integer.toString(i))
								.getBannerType() == Banner.BANNER_TYPE_BITMAP) {
							String imageName = mBanners.getBanner(
									Integer.toString(i)).getBannerName();
							bitmap = null;
							if (mImageCache.findImageInCache(imageName,
									mBanners.getAdViewId())) {
								// if image exists load it from cache.
								bitmap = mImageCache.loadImageFromCache(
										imageName, mBanners.getAdViewId());
								// A cached image that cannot be decoded fails the whole offline
								// load; an image missing from the cache only leaves that banner
								// without a bitmap.
								if (bitmap == null) {
									// cached image could not be loaded
									return false;
								}
							}
							mBanners.getBanner(Integer.toString(i))
									.setBannerBitmap(bitmap);
						}
					}
					result = true;
				} else
					result = false;
			} else
				result = false;

			return result;
		}

		/**
		 * This method returns string containing banners for particular view ID
		 * from server that is gathered in json object.
		 * 
		 * @param mBanners
		 *            the banner sequence
		 * @return String containing data about banners in json format
		 */
		public String getAdContent(BannersSequence mBanners) {
			StringBuilder uriBuilder = new StringBuilder();

			uriBuilder.append(mBanners.getAdHost()).append(
					AdConfig.AD_SERVICE);
			// AdviewId falls back to the application id, and is omitted entirely with
			// ApplicationId when no application id is set.
			if (mBanners.getApplicationId() != null) {
				uriBuilder.append("ApplicationId=").append(
						mBanners.getApplicationId());
				if (mBanners.getAdViewId() != null) {
					uriBuilder.append("&AdviewId=").append(
							mBanners.getAdViewId());
				} else {
					uriBuilder.append("&AdviewId=").append(
							mBanners.getApplicationId());
				}
			}
			if (mBanners.getSubscriberId() != null) {
				// subscriber id is not added to the request
			}
			if (mBanners.getDeviceResolution() != null) {
				uriBuilder.append("&DeviceResolution=").append(
						mBanners.getDeviceResolution());
			}
			if (mBanners.getUdid() != null) {
				uriBuilder.append("&udid=").append(
						mBanners.getUdid());
			}
			// add language device to rest request
			uriBuilder.append("&Language=")
					.append(Locale.getDefault().getLanguage());
			String uri = uriBuilder.toString();
			LogUtil.d(LOG_TAG, "uri= " + uri);
			InputStream adContentStream = HttpRestClient.httpGetInputStream(uri);
			String adContent = null;
			// A null stream, from an error status or an exception, yields null and counts as a
			// failed attempt.
			if (adContentStream != null) {
				adContent = HttpRestClient.inputStreamToString(adContentStream);
				try {
					adContentStream.close();
				} catch (IOException e) {
					LogUtil.e(LOG_TAG, "IOException " + e.toString());
				}
			}
			return adContent;
		}

		/**
		 * Main thread method downloadBanners() is called if it does not return
		 * true and banner is not canceled and try again to download banners
		 * from cache.
		 */
		@Override
		public void run() {
			// A task cancelled before its thread runs reports nothing, but still frees its slot.
			if (!hasCanceled()) {
				mStarted = true;
				if (downloadBanners() && !hasCanceled())
					mDManager.onFinish(mBanners.getAdViewId(),
							mBanners.getValidityTimeout());
				// try to download from cache
				else if (getOfflineBanners(mBanners.getAdViewId())) {
					mDManager.onOffline(mBanners.getAdViewId());
				} else
					mDManager.onError(mBanners.getAdViewId());
			}
			// Frees this task's slot before waiting tasks are started.
			mDManager.removeDownload(this);
			mDManager.startNext();
		}
	}
}
