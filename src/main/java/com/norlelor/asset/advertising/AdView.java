/*
 * A banner slot for an app screen: it reads its settings from its own XML attributes, binds to
 * AdService when requestAd is called, and shows the banners the service loads into the shared
 * BannersSequence. Service callbacks are turned into Messages on mHandler. On success, mHandler
 * takes the sequence's effect type as the view mode, builds the container for that mode, fills it
 * with banner views, and starts timed switching in the timed modes. Shown, switched and clicked
 * banners collect visible counts, visible time and clicks, which are sent back through the
 * service; a report-success message resets them. Detaching stops the timer, reports the last
 * figures, cancels the update alarm and unbinds. Subclasses supply the grouped-list content.
 */
package com.norlelor.asset.advertising;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norlelor.asset.advertising.data.Banner;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.models.CallSystemApplication;
import com.norlelor.asset.advertising.service.AdService;
import com.norlelor.asset.advertising.shard.AdConfig;
import com.norlelor.asset.advertising.shard.LogUtil;
import com.norlelor.asset.advertising.ui.DefaultAdView;
import com.norlelor.asset.advertising.ui.PageFlipView;
import com.norlelor.asset.advertising.ui.PageSwipeView;
import com.norlelor.asset.advertising.ui.VerticalListView;
import com.norlelor.asset.advertising.ui.WebViewBanner;

/**
 * Subclasses implement only addBannerContentByGroup; every other step, from binding to statistics,
 * runs here.
 */
public abstract class AdView extends RelativeLayout {

    /**
     * mViewMode is compared with these strings after it is replaced by mBanners.getEffectType().
     * Only the three TIMERED modes start the switch timer, and any string that matches no mode is
     * shown through DefaultAdView.
     */
    private static final String VIEW_MODE_FLIPPABLE = "FLIPPABLE"; //横向翻页
    private static final String VIEW_MODE_SWIPEABLE = "SWIPEABLE"; //左右滑动
    private static final String VIEW_MODE_SCROLLABLE_LIST = "SCROLLABLE_LIST"; //纵向滑动
    private static final String VIEW_MODE_CHANGE_WHEN_ACTIVATED = "CHANGE_WHEN_ACTIVATED"; //应用启动时切换
    private static final String VIEW_MODE_TIMERED_FADE_IN_OUT = "TIMERED_FADE_IN_OUT";
    private static final String VIEW_MODE_TIMERED_FLIPPABLE = "TIMERED_FLIPPABLE";
    private static final String VIEW_MODE_TIMERED_SWIPEABLE = "TIMERED_SWIPEABLE";

    /**
     * The package name is appended, so the layout XML must declare its custom attributes in the
     * app's own res namespace, or every read returns null or the default.
     */
    private static final String NAMESPACEURI = "http://schemas.android.com/apk/res/"; // xml schema 的namespace
    private static final String NETWORK_ERROR = "AD LIB Network Error";

    private static final String LOG_TAG = "TietoAdView";

    /**
     * Each broadcast with this action carries one of the message codes below in the "data" extra
     * and is limited to this app's package.
     */
    public static final String BROADCAST_ACTION = "com.norlelor.asset.advertising.AdView";
    /**
     * The same codes serve as Handler message kinds and as the broadcast "data" value.
     */
    public static final int MESSAGE_GET_BANNERS_SUCCESS = 401;
    public static final int MESSAGE_REPORT_SUCCESS = 402;
    public static final int NET_ERROR = 403;
    public static final int MESSAGE_GET_PRODUCT_INFO_SUCCESS = 404;
    public static final int NOT_AVAILABLE = 405;
    public static final int MESSAGE_GET_OFFLINE_BANNERS_SUCCESS = 406;

    protected Context mContext;
    public String mAdViewId;
    private int mDeviceHeight;
    private int mDeviceWidth;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; detach reporting checks
     * it first.
     */
    private AdService.ITietoAdService mService;
    /**
     * True while timed switching should go on; setBannerSwitchOn posts the next switch when true
     * and removes the pending one when false.
     */
    private boolean mSwitchState = false;
    private String mViewMode = VIEW_MODE_SWIPEABLE; // default mode
    private boolean mProgressIndicatorEnabled = false;
    protected BannersSequence mBanners = null;

    private Banner mCurBanner = null;
    /**
     * In the timed modes this is the index of the next banner to show: switchBanner shows it and
     * then adds one, and reportStatistics wraps it back to 0.
     */
    private int mCurId = 0;  // 当前展示的广告位的id
    private String mBannerRatio;  // 广告条的宽高比
    public boolean mGroupEnable = false;
    private DefaultAdView mDefaultAdView = null;
    private PageSwipeView mSwipeableView = null;
    private VerticalListView mStaticListView = null;
    private PageFlipView mPageFlipView = null;
    /**
     * Set when a banners message is handled; it gates the detach cleanup and stops
     * onAttachedToWindow from running setup again.
     */
    private boolean mGotBanners = false;
    private boolean mBindToService = false;
    /**
     * Once true, banner results are dropped and the switch runnable stops rescheduling; nothing in
     * this class sets it back to false.
     */
    private boolean mUnavailable = false;
    /**
     * Received with onGetBannersFinished and cancelled through AlarmManager on detach.
     */
    private PendingIntent mBannerUpdateIntent = null;
    private Bitmap mBitmap;

    /**
     * attrs must not be null. A missing adviewId or bannerRatio leaves the field null, and missing
     * booleans read as false, so a bare tag gives an image-banner slot with no progress bar.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mBanners = new BannersSequence();

        String nameSpace = NAMESPACEURI + mContext.getPackageName();

        // This id is also the key under which the callback is registered with the service.
        mAdViewId = attrs.getAttributeValue(nameSpace, "adviewId");
        mBanners.setAdViewId(mAdViewId);

        // When this is null or empty, the swipe and flip containers use fill-parent sizes instead
        // of sizes taken from the sequence.
        mBannerRatio = attrs.getAttributeValue(nameSpace, "bannerRatio");
        mBanners.setBannerRatio(mBannerRatio);

        mGroupEnable = attrs.getAttributeBooleanValue(nameSpace, "group", false);
        if (mGroupEnable) {
        }
        // 如果值是true，表示这个广告位是HTML广告，如果是false，表示是图片广告
        boolean isHtml = attrs.getAttributeBooleanValue(nameSpace, "isHtml", false);
        if (isHtml) {
            mBanners.setBannerType(BannersSequence.BANNER_TYPE_HTML);
        }

        mProgressIndicatorEnabled = attrs.getAttributeBooleanValue(nameSpace, "progressIndicator",
        false);

    }

    public BannersSequence getBanners() {
        return mBanners;
    }

    // 打开自动切换广告的定时任务
    private void openBannerSwitchTimer() {
        // Posting without delay runs the first switch at once; each run then reposts itself after
        // getSequenceInterval through setBannerSwitchOn.
        if (mViewMode.equals(VIEW_MODE_TIMERED_FADE_IN_OUT) || mViewMode.equals(VIEW_MODE_TIMERED_FLIPPABLE)
                || mViewMode.equals(VIEW_MODE_TIMERED_SWIPEABLE)) {
            mSwitchState = true;
            mHandler.post(mSwitchBannerSchedule);
        }
    }

    // 保存账号信息并绑定service
    public void requestAd(String username, String password) {
        // Static fields, so every AdView in the process sees the last credentials set.
        AdConfig.AD_USERNAME = username;
        AdConfig.AD_PSW = password;
        Intent intent = new Intent(mContext, AdService.class);
        // BIND_AUTO_CREATE starts the service if needed; mBindToService records a successful bind
        // so detach unbinds once.
        if (mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mBindToService = true;
        }
    }

    // 标记广告位不可用
    public void setViewUnavailable() {
        mUnavailable = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Timer, statistics and alarm cleanup only apply once banners have been shown.
        if (mGotBanners) {
            mGotBanners = false;
            // With mSwitchState false, setBannerSwitchOn removes the pending switch instead of
            // posting one.
            mSwitchState = false;
            setBannerSwitchOn(); // 取消自动切换的定时任务

            if (mService != null) {
                // The banner on screen gets its last visible count and time added before the
                // figures are sent.
                collectStatistics(false);
                reportStatistics(false, false);
            }
            // 取消定时请求任务
            if (mBannerUpdateIntent != null) {
                AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(
                        Context.ALARM_SERVICE);
                // Cancels the alarm that would later ask for fresh banners.
                alarmManager.cancel(mBannerUpdateIntent);
            }
        }

        // The view unbinds whenever it is bound, also before the service has connected or after
        // the service process has died.
        if (mBindToService) {
            mContext.unbindService(mServiceConnection);
            mBindToService = false;
        }

        // Any banner message still queued for this view is now cleared instead of shown.
        mUnavailable = true;
        setVisibility(GONE);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setup runs only for a visible view with no banners yet. After a detach the view is GONE,
        // so a later reattach returns here without setting up again.
        if (!(getVisibility() == View.VISIBLE && !mGotBanners)) {
            return;
        }

        if (mProgressIndicatorEnabled) {
            addProgressIndicatorView(mContext);
        }

        // initialize returns false only when no ad host is configured; the view is then hidden and
        // the detach cleanup runs, which also marks it unavailable.
        if (!initialize()) {
            setVisibility(GONE);
            onDetachedFromWindow();
        }
    }

    /**
     * On gaining focus with cached banners, the timed modes resume after one interval because
     * setBannerSwitchOn posts with a delay, and CHANGE_WHEN_ACTIVATED rebuilds its views, which
     * picks the next banner from the advanced launch counter. On losing focus, switching pauses,
     * but only once banners have arrived.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        /**
		* 当窗口获取焦点时：
		* 1.自动切换模式下重新开始切换广告
		* 2.应用启动时切换模式下重新添加广告条
		**/
        if (hasWindowFocus) {
            // With an empty cache there is nothing to resume or rebuild.
            if (mBanners.getBannerCacheSize() != 0) {
                if (mViewMode.equals(VIEW_MODE_TIMERED_FADE_IN_OUT)
                || mViewMode.equals(VIEW_MODE_TIMERED_FLIPPABLE)
                || mViewMode.equals(VIEW_MODE_TIMERED_SWIPEABLE)) {
                    mSwitchState = true;
                    setBannerSwitchOn();
                    // The timing window for the sequence restarts when switching resumes.
                    mBanners.setStartTimeStamp(System.currentTimeMillis());
                } else if (mViewMode.equals(VIEW_MODE_CHANGE_WHEN_ACTIVATED)) {
                    addBannerView();
                }
            }
        } else {  // 窗口失去焦点时，暂停切换广告
            if (mGotBanners) {
                mSwitchState = false;
                setBannerSwitchOn();
            }
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Falls back to the banner at mCurId when none is current, acts on the banner's click action,
     * then counts the click and reports it at once rather than waiting for a full cycle.
     */
    public void performClickOnBanner() {
        if (mCurBanner == null) {
            mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
        }

        switch (mCurBanner.getClickAction()) {
            case AdConfig.CLICK_ACTION_CALL:
                CallSystemApplication.phone(mContext, mCurBanner.getClickToCall());
                break;
            case AdConfig.CLICK_ACTION_SMS:
                CallSystemApplication.sms(mContext, mCurBanner.getNumberToSms(),
                        mCurBanner.getMessageToSms());
                break;
            case AdConfig.CLICK_ACTION_HTML:
                CallSystemApplication.openInternalWebView(mContext, mCurBanner.getBannerClickToHtml());
                break;
            case AdConfig.CLICK_ACTION_MARKET:
                CallSystemApplication.market(mContext, mCurBanner.getAppId());
                break;
            case AdConfig.CLICK_ACTION_NAVI:
                // The location is passed as one "latitude,longitude" string.
                CallSystemApplication.geo(mContext, mCurBanner.getLatitude() + "," + mCurBanner.getLongitude());
                break;
            case AdConfig.CLICK_ACTION_WEB:
                CallSystemApplication.webBrowser(mContext, mCurBanner.getClickToWeb());
                break;
            case AdConfig.CLICK_ACTION_ADD_TO_SHOPPINGLIST:
                // 点击广告条时广播请求产品信息信息
                Intent dataIntent = new Intent(BROADCAST_ACTION);
                // Receivers read the "data" code, then the product fields from the extras.
                dataIntent.putExtra("data", MESSAGE_GET_PRODUCT_INFO_SUCCESS);
                Bundle dataBundle = new Bundle();
                // With no product the broadcast is skipped, but the click below is still counted
                // and reported.
                if (mCurBanner.getAdProduct() == null) {
                    break;
                }
                dataBundle.putString("id", mCurBanner.getAdProduct().getId());
                dataBundle.putDouble("price", mCurBanner.getAdProduct().getPrice());
                dataBundle.putString("name", mCurBanner.getAdProduct().getName());
                dataBundle.putInt("quantity", mCurBanner.getAdProduct().getQuantity());
                dataIntent.putExtras(dataBundle);
                // Keeps the product broadcast inside this app.
                dataIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(dataIntent);
                break;
            default:
                break;
        }
        // 上报点击
        collectStatistics(true);
        reportStatistics(false, false);
    }

    // 获取图片时 添加广告内容
    private void addBannerContent() {

        // Banners are looked up by their index as a string key, "0" to size minus one.
        int bannerSize = mBanners.getBannerCacheSize();

        for (int i = 0; i < bannerSize; i++) {
            Banner banner = mBanners.getBanner(Integer.toString(i));
            View bannerView = getBannerView(banner);

            // 左右滑动时 添加view
            if (mViewMode.equals(VIEW_MODE_SWIPEABLE)) {
                mSwipeableView.addPage(bannerView, i);

                // 上下滑动时添加view
            } else if (mViewMode.equals(VIEW_MODE_SCROLLABLE_LIST)) {
                getStaticListView().addAdView(bannerView, i);

                // 翻页时添加view
            } else if (mViewMode.equals(VIEW_MODE_FLIPPABLE)) {
                // Flip mode takes the bitmap itself; the bannerView built above is not used in
                // this branch.
                mPageFlipView.addPage(mBanners.getBanner(Integer.toString(i)).getBannerBitmap());

                // app启动时添加view
            } else if (mViewMode.equals(VIEW_MODE_CHANGE_WHEN_ACTIVATED)) {
                // ACTIVATED_INDEX is a static launch counter, so only one banner is shown per
                // activation. With 3 banners and a counter of 4, 4 % 3 = 1 selects banner 1,
                // mCurId becomes 1, the counter becomes 5, and the loop stops.
                if ((AdConfig.ACTIVATED_INDEX % bannerSize) == i) {
                    mDefaultAdView.addAdView(bannerView, 0);
                    // 记录正在显示的广告位
                    mCurId = i;
                    // 启动计数器加1
                    AdConfig.ACTIVATED_INDEX += 1;
                    break;
                }
                // 默认添加view
            } else {
                // The timed modes and any unmatched mode add every banner to DefaultAdView by
                // index.
                mDefaultAdView.addAdView(bannerView, i);
            }
        }
    }

    // 添加单个广告条
    protected View getBannerView(Banner banner) {
        // HTML5 banners become a WebView that runs JavaScript, prefers cached content and loads
        // the banner URL; all other banners become a FIT_CENTER ImageView, left empty when no
        // bitmap is present.
        View view;
        if (banner.getBannerType() == Banner.BANNER_TYPE_HTML5) {
            view = new WebViewBanner(mContext);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalScrollBarEnabled(false);

            ((WebViewBanner) view).getSettings().setJavaScriptEnabled(true);
            ((WebViewBanner) view).getSettings().setUserAgent(0);
            ((WebViewBanner) view).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            ((WebViewBanner) view).setWebViewClient(new WebViewClient() {

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    // A banner page that fails to load is hidden rather than shown as an error
                    // page.
                    view.setVisibility(View.GONE);
                }
            });

            ((WebViewBanner) view).loadUrl(banner.getBannerUrl());

        } else {
            view = new ImageView(mContext);
            ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_CENTER);
            // mBitmap keeps only the last bitmap set, so after a full fill it holds the last image
            // banner.
            if (banner.getBannerBitmap() != null) {
                mBitmap = banner.getBannerBitmap();
                ((ImageView) view).setImageBitmap(mBitmap);
            }
        }
        return view;
    }

    public VerticalListView getStaticListView() {
        return mStaticListView;
    }

    public void setStaticListView(VerticalListView mStaticListView) {
        this.mStaticListView = mStaticListView;
    }

    // 加载progressbar
    private void addProgressIndicatorView(Context context) {
        // Make the ad view clickable
        setClickable(true);

        // The indeterminate bar is sized to its drawable and centred; it stays until addBannerView
        // or a network error removes all child views.
        ProgressBar progressIndicator = new ProgressBar(context);
        progressIndicator.setIndeterminate(true);

        // Set color filter and start animation
        Drawable progressDrawable = progressIndicator.getIndeterminateDrawable();
        ColorFilter filter = new PorterDuffColorFilter(0xFFAAAAAA, PorterDuff.Mode.MULTIPLY);
        progressDrawable.setColorFilter(filter);
        if (progressDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) progressDrawable).start();
        }

        // Place in the center of surrounding view
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                progressDrawable.getIntrinsicWidth(), progressDrawable.getIntrinsicHeight());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(progressIndicator, lp);

    }

    // 设置计时器时间间隔，达到轮换效果
    private void setBannerSwitchOn() {
        // Each run of mSwitchBannerSchedule calls this afterwards, so one switch per interval
        // continues until mSwitchState goes false.
        if (mSwitchState) {
            mHandler.postDelayed(mSwitchBannerSchedule, mBanners.getSequenceInterval());
        } else {
            mHandler.removeCallbacks(mSwitchBannerSchedule); // 删除定时任务
        }
    }

    // 切换banner
    private void switchBanner() {
        // The outgoing banner's figures are closed first, and the timer-driven report runs before
        // the lookup so that a wrapped mCurId selects banner 0. With 3 banners, after the third
        // shows mCurId is 3; the next switch reports, resets it to 0, shows banner 0 and leaves
        // mCurId at 1.
        collectStatistics(false);
        reportStatistics(true, false);
        mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
        if (null != mCurBanner) {
            mCurBanner.statistics.setVisibleStart(System.currentTimeMillis());
        }

        if (mViewMode.equals(VIEW_MODE_TIMERED_FADE_IN_OUT) || mViewMode.equals(VIEW_MODE_TIMERED_FLIPPABLE)
                || mViewMode.equals(VIEW_MODE_TIMERED_SWIPEABLE)) {
            // Only the timed modes move DefaultAdView to the new banner; in other modes this only
            // moves the statistics along.
            mDefaultAdView.setCurrentView(mCurId);
        }

        mCurId = mCurId + 1;
    }



    // 收集和统计各种数据
    private void collectStatistics(boolean isClick) {
        // Does nothing when no banner is current. The visible time added is now minus the banner's
        // visible start, so a start must have been stamped when it appeared.
        if (mCurBanner != null) {
            if (isClick) {
                mCurBanner.statistics.addClickCount(1);
            } else {
                mCurBanner.statistics.addVisibleCount(1);
                mCurBanner
                        .statistics
                        .addVisibleTime(
                                System.currentTimeMillis() - mCurBanner.statistics.getVisibleStart());
            }
        }
    }

    /*
     * 发送统计数据
     * 定时触发时，只有所有广告条都轮换过一次后才发送
     */
    private void reportStatistics(boolean byTimer, boolean isLandingPage) {
        // Timer calls send figures only once a full cycle has been shown; other calls send at
        // once. Both paths call mService, so a connected service is required.
        if (byTimer) {
            if (mCurId >= mBanners.getBannerCacheSize()) {
                mCurId = 0;
                mBanners.setStartTimeStamp(System.currentTimeMillis());
                mService.reportStatistics(mBanners, isLandingPage);
            }
        } else {
            mService.reportStatistics(mBanners, isLandingPage);
        }
    }


    // 添加分组广告条，子类实现
    protected abstract void addBannerContentByGroup();

    /**
     * A non-empty AdConfig value takes priority over the manifest meta-data for both the app id
     * and the host. False is returned only when no host is found; a missing meta-data bundle
     * throws NullPointerException in the try, which is logged before device setup continues and
     * true is returned.
     */
    private boolean initialize() {

        try {

            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            if (AdConfig.AD_APP_ID != null && AdConfig.AD_APP_ID.length() > 0) {
                mBanners.setApplicationId(AdConfig.AD_APP_ID);
            } else if (metaData.getString("APPLICATION_ID") != null) {
                mBanners.setApplicationId(metaData.getString("APPLICATION_ID"));
            }

            if (AdConfig.AD_HOST != null && AdConfig.AD_HOST.length() > 0) {
                mBanners.setAdHost(AdConfig.AD_HOST);
            } else if (metaData.getString("ADPLATFORM_HOST") != null) {
                mBanners.setAdHost(metaData.getString("ADPLATFORM_HOST"));
            } else { // Can't have empty ad host
                return false;
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(LOG_TAG, "NameNotFoundException e = " + e.toString());
        } catch (NullPointerException e) {
            LogUtil.e(LOG_TAG, "NullPointerException e = " + e.toString());
        }

        // save device info
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        // The resolution is sent as width*height, for example 720*1280.
        mDeviceHeight = wm.getDefaultDisplay().getHeight();
        mDeviceWidth = wm.getDefaultDisplay().getWidth();
        mBanners.setDeviceResolution(mDeviceWidth + "*" + mDeviceHeight);

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The TelephonyManager device id is stored in the sequence as its udid.
        String udid = tm.getDeviceId();
        mBanners.setUdid(udid);

        return true;
    }

    /**
     * Swipe listener: on a page change it closes and reports the old banner's figures, makes the
     * new page current and starts its visible time; clicks act on the current page.
     */
    public class OnPageSwipeListener implements PageSwipeView.OnPageChangeListener {
        public void onPageChange(int newPage) {
            collectStatistics(false);
            reportStatistics(false, false);
            mCurId = newPage;
            mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
            mCurBanner.statistics.setVisibleStart(System.currentTimeMillis());
            LogUtil.i(LOG_TAG, "Swipe onPageChange mCurrentId=" + mCurId);
        }

        public void onPageClick() {
            mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
            performClickOnBanner();
        }
    }


    /**
     * Listener class for paged view when it
     * is clicked and page is flipped
     */
    public class OnPageFlipListener implements PageFlipView.OnPageFlipListener {
        /**
         * Flip listener: page indices map straight to banner keys. onPageChanged sets the banner
         * from oldPage before collecting, so the time goes to the page that was visible, not to
         * whatever mCurBanner held.
         */
        public void onPageClick(int pageIndex) {
            mCurBanner = mBanners.getBanner(Integer.toString(pageIndex));
            performClickOnBanner();
        }

        public void onPageChanged(int oldPage, int newPage) {
            // Count and collect statistics for currently visible banner
            mCurBanner = mBanners.getBanner(Integer.toString(oldPage));
            collectStatistics(false);
            reportStatistics(false, false);

            // Start statistics counters for newly visible banner
            mCurId = newPage;
            mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
            mCurBanner.statistics.setVisibleStart(System.currentTimeMillis());
        }
    }



    /**
     * Listener class for vertical list view when the
     * banner is clicked.
     */
    public class OnVerticalBannerClickListener implements VerticalListView.OnVerticalBannerClickListener {
        /**
         * The clicked row also becomes mCurId, so later statistics and clicks refer to it.
         */
        public void onBannerClick(int pageIndex) {
            mCurId = pageIndex;
            mCurBanner = mBanners.getBanner(Integer.toString(mCurId));
            performClickOnBanner();
        }

    }

    // 处理sevice end 发送的消息
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Offline and online results are handled the same way apart from the code
                // broadcast. A null effect type gives a NOT_AVAILABLE broadcast and no views; an
                // unavailable view clears the sequence instead.
                case MESSAGE_GET_OFFLINE_BANNERS_SUCCESS:
                    if (mUnavailable == false) {
                        if (mBanners.getEffectType() != null) {
                            LogUtil.d(LOG_TAG, "MESSAGE_GET_OFFLINE_BANNERS_SUCCESS");
                            mGotBanners = true;
                            mViewMode = mBanners.getEffectType();
                            addBannerView();

                            mBanners.setStartTimeStamp(System.currentTimeMillis());
                            // Skips starting the timer when it is already running, so a second
                            // result does not double the switch rate.
                            if (!mSwitchState) {
                                openBannerSwitchTimer();
                            }
                            // 广播报告到图片广告条到列表
                            Intent offLineIntent = new Intent(AdView.BROADCAST_ACTION);
                            offLineIntent.putExtra("data", MESSAGE_GET_OFFLINE_BANNERS_SUCCESS);
                            offLineIntent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(offLineIntent);
                        } else {
                            Intent offLineIntent = new Intent(AdView.BROADCAST_ACTION);
                            offLineIntent.putExtra("data", NOT_AVAILABLE);
                            offLineIntent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(offLineIntent);
                        }
                    } else {
                        mBanners.clearAll();
                    }
                    break;
                case MESSAGE_GET_BANNERS_SUCCESS:
                    if (mUnavailable == false) {
                        if (mBanners.getEffectType() != null) {
                            LogUtil.d(LOG_TAG, "MESSAGE_GET_BANNERS_SUCCESS");
                            mGotBanners = true;
                            mViewMode = mBanners.getEffectType();
                            addBannerView();

                            mBanners.setStartTimeStamp(System.currentTimeMillis());
                            if (!mSwitchState) {
                                openBannerSwitchTimer();
                            }
                            // 广播报告到图片广告条到列表
                            Intent bannersIntent = new Intent(AdView.BROADCAST_ACTION);
                            bannersIntent.putExtra("data", MESSAGE_GET_BANNERS_SUCCESS);
                            bannersIntent.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(bannersIntent);
                        } else {
                            Intent notAvailable = new Intent(AdView.BROADCAST_ACTION);
                            notAvailable.putExtra("data", NOT_AVAILABLE);
                            notAvailable.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(notAvailable);
                        }
                    } else {
                        mBanners.clearAll();
                    }
                    break;
                // Resetting after a confirmed report keeps the same counts from being sent twice.
                case MESSAGE_REPORT_SUCCESS:
                    mBanners.resetStatistics();
                    break;
                case NET_ERROR:
                    // Clears any banners and the progress bar before telling the app about the
                    // error.
                    removeAllViews();
                    Intent netErrorIntent = new Intent(AdView.BROADCAST_ACTION);
                    netErrorIntent.putExtra("data", NET_ERROR);
                    netErrorIntent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(netErrorIntent);
                    break;
                default:
                    break;
            }
        }
    };

    // 绑定service
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to implement the service interface, which holds when
            // the service returns its own local object.
            mService = (AdService.ITietoAdService) service;
            // The callback is registered under this view's id before banners are requested, so the
            // result reaches this view. The connection can come before the view is attached, so the
            // host and device info are read here too.
            mService.registerCallback(mAdViewId, mCallback, AdView.this);
            initialize();
            // The result comes back through mCallback, which posts a banners message to mHandler.
            mService.getBanners(mBanners);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Later detach reporting is skipped while this stays null.
            mService = null;
        }
    };

    /**
     * Receiver for service messages
     */
    public class ICallBack implements AdService.ITietoAdServiceCallBack {

        // 定义callback
        public void onError() {
            // Every callback hands its work to mHandler by message so view changes happen on the
            // handler's thread.
            LogUtil.e(LOG_TAG, NETWORK_ERROR);
            Message msg = new Message();
            msg.what = NET_ERROR;
            mHandler.sendMessage(msg);
        }

        public void onOfflineStatus() {
            Message msg = new Message();
            msg.what = MESSAGE_GET_OFFLINE_BANNERS_SUCCESS;
            mHandler.sendMessage(msg);
        }

        public void onGetBannersFinished(PendingIntent updateIntent) {
            // Stored before the message is sent, so detach can cancel the alarm even if the
            // message is not yet handled.
            mBannerUpdateIntent = updateIntent;
            Message msg = new Message();
            msg.what = MESSAGE_GET_BANNERS_SUCCESS;
            mHandler.sendMessage(msg);
        }

        public void onUpdateBannersReceived() {
            // Runs on the caller's thread without mHandler: the cache is emptied, then refilled by
            // a new request whose result arrives through onGetBannersFinished.
            mBanners.clearCacheMap();
            mService.getBanners(mBanners);
        }

        public void onReportSucceeded() {
            Message msg = new Message();
            msg.what = MESSAGE_REPORT_SUCCESS;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * The instance registered with the service in onServiceConnected.
     */
    private AdService.ITietoAdServiceCallBack mCallback = new ICallBack();
    
    // 定义计时器，自动切换广告内容
    private Runnable mSwitchBannerSchedule = new Runnable() {
        public void run() {
            // Without focus or once unavailable, the runnable does not repost itself; regaining
            // focus starts it again.
            if (!mUnavailable && hasWindowFocus()) {
                switchBanner();
                setBannerSwitchOn();
            }

        }
    };

    // 广告位的点击事件监听器
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        // Attached to the slot in swipe mode and in the DefaultAdView modes.
        public void onClick(View v) {
            performClickOnBanner();
        }
    };

    // 添加并重设广告条的宽度
    protected void addBannerView() {
        // Clearing first drops the progress bar and any container from an earlier result, so a
        // refetch rebuilds from scratch; with no cached banners the slot stays empty.
        removeAllViews();  // 移除所有view
        if (mBanners.getBannerCacheSize() >= 1) {
            // 左右切换
            if (mViewMode.equals(VIEW_MODE_SWIPEABLE)) {
                mSwipeableView = new PageSwipeView(mContext);
                addView(mSwipeableView);

                // With a ratio the swipe pages take this view's width and the sequence's banner
                // height; without one they fill the parent.
                if (mBannerRatio != null && !(mBannerRatio.equals(""))) {
                    mSwipeableView.setBannerWidth(getWidth());
                    mSwipeableView.setBannerHeight(mBanners.getBannerHeight());
                } else {
                    mSwipeableView.setBannerWidth(LayoutParams.FILL_PARENT);
                    mSwipeableView.setBannerHeight(LayoutParams.FILL_PARENT);
                }
                mSwipeableView.setOnPageChangeListener(new OnPageSwipeListener());
                setOnClickListener(mClickListener);
                // 上下滚动
            } else if (mViewMode.equals(VIEW_MODE_SCROLLABLE_LIST)) {
                setStaticListView(new VerticalListView(mContext));
                addView(getStaticListView());
                getStaticListView().setVerticalBannerClickListener(new OnVerticalBannerClickListener());

                // Page Curl
            } else if (mViewMode.equals(VIEW_MODE_FLIPPABLE)) {
                mPageFlipView = new PageFlipView(mContext);

                // Flip pages fill the parent unless a ratio is set, in which case they take the
                // sequence's banner width and height.
                int pageWidth = LayoutParams.FILL_PARENT;
                int pageHeight = LayoutParams.FILL_PARENT;
                if (mBannerRatio != null && !(mBannerRatio.equals(""))) {
                    pageWidth = mBanners.getBannerWidth();
                    pageHeight = mBanners.getBannerHeight();
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pageWidth, pageHeight);
                addView(mPageFlipView, lp);
                mPageFlipView.setPageFlipListener(new OnPageFlipListener());

                // 默认DefaultAdView
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // 类似Align的功能，将view放置在父容器当中央
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                // DefaultAdView receives the mode string and shows the banners that
                // addBannerContent adds.
                mDefaultAdView = new DefaultAdView(mContext, mViewMode);
                addView(mDefaultAdView, lp);
                setOnClickListener(mClickListener);
            }

            // 添加广告内容. Groups need the list; the other modes show the banners one by one.
            if (!mGroupEnable || !mViewMode.equals(VIEW_MODE_SCROLLABLE_LIST)) {
                // 添加单个广告条
                addBannerContent();
            } else {
                // 添加分组广告条，子类实现
                addBannerContentByGroup();
            }
        }
    }


}
