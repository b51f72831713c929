package com.norlelor.asset.advertising.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Cache of the banners
 */
public class BannersSequence {
    /**
     * Keys are decimal cache indices "0".."n-1"; callers walk 0..size-1, so keys with gaps make
     * getBanner return null.
     */
    private HashMap<String, Banner> mCacheMap = new HashMap<String, Banner>();
    private ArrayList<String> mGroups = new ArrayList<String>();    
    public static final int BANNER_TYPE_BITMAP = 0;
    public static final int BANNER_TYPE_HTML = 1;
    private int mBannerType = BANNER_TYPE_BITMAP;
    private int mSequenceInterval;
    private int mValidityTimeout;
    private String mAdViewId;
    private String mEffectType;
    private String mApplicationId = null;
    private String mSubscriberId = null;
    private String mBannerRatio = null;
    private long mStartTimeStamp = 0;   
    private String mAdHost = null;
    private long mReportStartTimeStamp = 0;
    private String mDeviceResolution = null;
    private String mUdid;

    /**
     * Get banner from the cache by index
     * 
     * @param index
     * @return the banner
     */
    public Banner getBanner(String index) {
        return mCacheMap.get(index);
    }

    /**
     * Add banner to cache
     * 
     * @param id the cache key of the banner
     * @param banner the banner
     */
    public void addBanner(String id, Banner banner) {
        // Replacing an existing key keeps the size, while a new key grows it and so changes the
        // index range callers walk.
        if(mCacheMap != null)
        {
            mCacheMap.put(id, banner);
        }
    }
    
    public ArrayList<String> getGroups() {
        return mGroups;
    }
    
    public void setGroups(ArrayList<String> mGroups) {
        this.mGroups = mGroups;
    }

    /**
     * Return the cache size
     * 
     * @return the cache size
     */
    public int getBannerCacheSize() {
        return mCacheMap.size();
    }

    /**
     * clear all info in cache
     */
    public void clearAll() {
        mCacheMap.clear();
    }

    /**
     * Get sequence interval time
     * 
     * @return the sequence interval
     */
    public int getSequenceInterval() {
        return mSequenceInterval;
    }

    /**
     * set interval time to cache
     * 
     * @param interval
     */
    public void setSequenceInterval(int interval) {
        mSequenceInterval = interval;
    }

    /**
     * Get validity time out value
     * 
     * @return the validity time out value
     */
    public int getValidityTimeout() {
        return mValidityTimeout;
    }

    /**
     * Set validity time out value
     * 
     * @param timeout
     */
    public void setValidityTimeout(int timeout) {
        mValidityTimeout = timeout;
    }

    /**
     * get the adViewId
     * 
     * @return String AdViewId
     */
    public String getAdViewId() {
        return mAdViewId;
    }

    /**
     * set the adViewId
     * 
     * @param adViewId
     */
    public void setAdViewId(String adViewId) {
        this.mAdViewId = adViewId;
    }
    
    public void resetStatistics()
    {
        mReportStartTimeStamp = 0;
        for(int i = 0; i < getBannerCacheSize(); i++)
        {
            // Also clears the context fields on every cached banner for the next reporting period.
            getBanner(Integer.toString(i)).statistics.reset();
            getBanner(Integer.toString(i)).setSourceContext(null);
            getBanner(Integer.toString(i)).setTargetContext(null);
        }
    }
    
    public void setReportStatistics(boolean landingPageStatus)
    {
        // The report start is captured once per period; resetStatistics sets it back to 0.
        if(mReportStartTimeStamp == 0)
            mReportStartTimeStamp = mStartTimeStamp;
        for(int i = 0; i < getBannerCacheSize(); i++)
        {
            getBanner(Integer.toString(i)).statistics.setReportStatistics(landingPageStatus);
        }
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setBannerRatio(String bannerRatio) {
            mBannerRatio = bannerRatio;
    }

    public String getBannerRatio() {
        return mBannerRatio;
    }

    public void setSubscriberId(String subscriberId) {
        mSubscriberId = subscriberId;
    }

    public String getSubscriberId() {
        return mSubscriberId;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        mStartTimeStamp = startTimeStamp;
    }

    public long getReportStartTimeStamp() {
        return mReportStartTimeStamp;
    }

    /**
     * Ignores the argument; getReportEndTimeStamp always reports the current time.
     */
    public void setEndTimeStamp(long endTimeStamp) {    
    }
    
    public long getReportEndTimeStamp() {
        return System.currentTimeMillis();
    }

    public void setAdHost(String adHost) {
        this.mAdHost = adHost;
    }

    public String getAdHost() {
        return mAdHost;
    }
    
    public void setBannerType(int type)
    {
        mBannerType = type;
    }
    
    public int getBannerType()
    {
        return mBannerType;
    }

    public int getBannerWidth()
    {
        // Takes the first field of "width*height", e.g. "480*800" gives 480; a null resolution
        // throws.
        return Integer.valueOf(mDeviceResolution.split("\\*")[0]);
    }
    
    public int getBannerHeight()
    {
        String bannerRatio[] = mBannerRatio.split("\\*");
        // Integer division runs first, e.g. width 480 and ratio "6*1" give 480/6*1 = 80; widths
        // not divisible by the first ratio field are truncated.
        return getBannerWidth() / Integer.valueOf(bannerRatio[0]) * Integer.valueOf(bannerRatio[1]);
    }
    
    public void setDeviceResolution(String resolution)
    {
        mDeviceResolution = resolution;
    }
    
    public String getDeviceResolution()
    {
        return mDeviceResolution;
    }
    
    /**
     * @return the udid
     */
    public String getUdid()
    {
        return mUdid;
    }

    /**
     * @param udid the udid to set
     */
    public void setUdid(String udid)
    {
        this.mUdid = udid;
    }

    /**
     * @return the mEffectType
     */
    public String getEffectType()
    {
        return mEffectType;
    }

    /**
     * @param effectType the mEffectType to set
     */
    public void setEffectType(String effectType)
    {
        this.mEffectType = effectType;
    }
    public void clearCacheMap()
    {
        // Replaces the map rather than clearing it, so a map handed out earlier keeps its old
        // content.
        mCacheMap = new HashMap<String, Banner>();
    }
}
