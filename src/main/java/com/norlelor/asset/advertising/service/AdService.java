package com.norlelor.asset.advertising.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.norlelor.asset.advertising.AdView;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.data.ReportCache;
import com.norlelor.asset.advertising.models.DownloadManager;
import com.norlelor.asset.advertising.models.HttpRestClient;
import com.norlelor.asset.advertising.models.JsonReport;
import com.norlelor.asset.advertising.shard.AdConfig;
import com.norlelor.asset.advertising.shard.LogUtil;

import java.util.HashMap;

/**
 *  Service for bindService. Handle the downloading and online statistics. 
 */

public class AdService extends Service {

    
    private static final String AD_BANNERS_UPDATE = "TietoAd banners update";
    
    private final ITietoAdService mBinder = new ITietoAdService();
    
    private HashMap<String, AdView> mAdViewMap = new HashMap<String, AdView>();
    private HashMap<String, ITietoAdServiceCallBack> mCallbackMap = new HashMap<String, ITietoAdServiceCallBack>();
    
    private BroadcastReceiver mBannerUpdateReceiver ;
    
    private static final String LOG_TAG = "TietoAdService";
    
    /**
     * DownloadManager callback when have ad fetched from Server or ad offline etc.
     */
    private DownloadManager mDownloadManager = new DownloadManager() {

        @Override
        public void onOffline(String adViewId) {
            // An id registered without a callback has no entry, so there is no one to tell.
            if(mCallbackMap.get(adViewId) != null){
                mCallbackMap.get(adViewId).onOfflineStatus();
            }
        }

        @Override
        public void onError(String adViewId) {
            if(mCallbackMap.get(adViewId) != null){
                mCallbackMap.get(adViewId).onError();
            }
        }

        @Override
        public void onFinish(String adViewId, int validityTimeout) {
            // when ad banners fetched, set an alarm to remind to fetch banners after expired time
            if(mCallbackMap.get(adViewId) != null){
                mCallbackMap.get(adViewId).onGetBannersFinished(setBannerUpdateAlarm(adViewId, validityTimeout));
            }

        }
    };
    
    /**
     * When client bind the service, register the banners update receiver. 
     */
    public IBinder onBind(Intent intent) {
        LogUtil.d(LOG_TAG, "onBind");
        // A new receiver is registered on each bind, but only the last one is kept for
        // unregistering in onDestroy.
        IntentFilter filter = new IntentFilter(AD_BANNERS_UPDATE);
        mBannerUpdateReceiver = new BannerUpdateAlarmReceiver();
        registerReceiver(mBannerUpdateReceiver, filter);
        return mBinder;
    }
    
    /**
     * When service init.
     */
    public void onCreate() {
        LogUtil.d(LOG_TAG, "onCreate ");
    }
    
    /**
     * When service destroy, unregister receiver and stop downloading.
     */
    public void onDestroy() {
        LogUtil.d(LOG_TAG, "onDestroy");
        // Downloads are stopped before the receiver is removed, so no finish handler schedules an
        // alarm into a torn-down service.
        mDownloadManager.stopDownloadAll();
        unregisterReceiver(mBannerUpdateReceiver);
        super.onDestroy();
    }

    /**
     * Set an alarm to remind to the Activity to update banners
     * @param adViewId String
     * @param timeOut int
     * @return PendingIntent
     */
    private PendingIntent setBannerUpdateAlarm(String adViewId, int timeOut) {
        Intent receiverIntent = new Intent(AD_BANNERS_UPDATE);
        receiverIntent.putExtra("adViewId", adViewId);
        // The request code comes from the ad view id, so each ad view has its own PendingIntent
        // and alarm; FLAG_UPDATE_CURRENT replaces only that view's earlier alarm.
        PendingIntent intent = PendingIntent.getBroadcast(this, String.valueOf(adViewId).hashCode(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The trigger time is wall-clock milliseconds, so timeOut is read as milliseconds; RTC
        // does not wake the device, so an alarm due while asleep fires on next wake.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timeOut, intent);
        return intent;
    }

    public interface ITietoAdServiceCallBack {
        
        void onGetBannersFinished(PendingIntent pendingIntent);
        
        void onUpdateBannersReceived();
        
        void onOfflineStatus();
        
        void onError();
        
        void onReportSucceeded();
    }

    /*********************************************************************************************************
     * 
     *                                  Receiver to show the banners to update.
     *                                        
     * *******************************************************************************************************/
    /**
     * Receive banner alarm after your last download task expires.
     */
    public class BannerUpdateAlarmReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
           LogUtil.d(LOG_TAG, " Receive banners update ");
           String adViewId = intent.getStringExtra("adViewId");
           // The alarm can fire after the callback was never registered for this id, so a missing
           // entry is skipped rather than dereferenced.
           if(mCallbackMap.get(adViewId) != null){
               mCallbackMap.get(adViewId).onUpdateBannersReceived();    
           }
        }

    }
    
    
    /*********************************************************************************************************
     * 
     *                                  Definition of public Binder
     *                                        
     * *******************************************************************************************************/
    /**
     * interfaces implemented in AdService for Activity to use. Callback while the banners are fetched and fail etc. events happening. 
     *
     */
    public class ITietoAdService extends Binder {
       /**
         * Register callback to the Activity then can update UI. 
         * @param adViewId String id of the ad
         * @param callBack ITietoAdServiceCallBack of the Activity
         * @param adView AdView
         */
        public void registerCallback(String adViewId, ITietoAdServiceCallBack callBack, AdView adView) {
            // A null callback leaves any earlier callback for this id in place, while the view is
            // always stored or replaced.
            if(callBack != null){
               mCallbackMap.put(adViewId, callBack); 
            }
            
            mAdViewMap.put(adViewId, adView);
        }

        /**
         * Remove the AdView registered under the given id.
         * @param callbackId String id of the ad to remove
         */
        public void unregisterFromService(String callbackId) {
            // Only the view entry is removed; the callback stays in the map and can still receive
            // alarms and download events.
            if(callbackId != null){
                mAdViewMap.remove(callbackId);
            }
        }

        /**
         * Get ad banners from server and download them to cache.
         * @param bannersSequence BannersSequence
         */
        public void getBanners(BannersSequence bannersSequence) {
            mDownloadManager.getBanners(AdService.this, bannersSequence);
        }

        /**
         *  Upload the statistics to the Server,
         *  or if the upload fails, save the statistics into cache
         * @param bannersSequence BannersSequence
         * @param clickOnLandingPage boolean
         */
        public void reportStatistics(BannersSequence bannersSequence, boolean clickOnLandingPage) {
            
            // The sequence is marked before the JSON is built; when create returns null nothing is
            // uploaded or cached.
            bannersSequence.setReportStatistics(clickOnLandingPage);
            String data = JsonReport.create(bannersSequence,clickOnLandingPage);
       
            if (data != null) {
                // Passing false marks this as a fresh report, so success goes to the callback
                // instead of deleting a cache file.
                new UploadThread(bannersSequence, data,false).start();
                // A report kept after a failed upload is sent along; its file is deleted once sent.
                if (ReportCache.findCachedReport(AdService.this, bannersSequence.getAdViewId())) {
                    new UploadThread(bannersSequence, ReportCache.loadReportFile(AdService.this,
                            bannersSequence.getAdViewId()), true).start();
                }
            }
        }

        /**
         * Thread to report online, if the upload fails save the data to cache for next time upload. If a cached report
         * is uploaded successfully, then delete the cache file.
         */
        public class UploadThread extends Thread {

            private BannersSequence mBanners;
            private String mJsonReport;
            private String mReportUri;
            private boolean mIsCacheReport ;
            
            public UploadThread(BannersSequence bannersSequence, String data,boolean isCacheReport) {
                mBanners = bannersSequence;
                mJsonReport = data;
                mReportUri = bannersSequence.getAdHost()+ AdConfig.AD_REPORT + "?udid="
                        + mBanners.getUdid();
                mIsCacheReport = isCacheReport;
            }

            public void run() {

                if (HttpRestClient.httpPostReport(mJsonReport, mReportUri)) {
                    if(mIsCacheReport){
                        ReportCache.deleteReportFile(AdService.this,mBanners.getAdViewId());
                    }else{
                        // Only a fresh report notifies the view; a cached report succeeding just
                        // removes its file. Runs on the upload thread, not the main thread.
                        if(mCallbackMap.get(mBanners.getAdViewId()) != null){
                            mCallbackMap.get(mBanners.getAdViewId()).onReportSucceeded();
                        }
                    }
                } else {
                    // if report http request failed, save report data to file
                    ReportCache.saveReportToFile(AdService.this, mBanners.getAdViewId(),  mJsonReport);
                    LogUtil.d(LOG_TAG, " httpPostReport fail");
                }

            }
        }
    }
}
