package com.norlelor.asset.advertising.data;

import android.graphics.Bitmap;

import com.norlelor.asset.advertising.shard.AdConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Banner class
 */
public class Banner {
    
    /**
     * Set from the file extension of the URL: ".html" gives HTML5, anything else stays bitmap.
     */
    public static final int BANNER_TYPE_BITMAP = 0;
    public static final int BANNER_TYPE_HTML5 = 1;
    
    /**
     * Lazily created shared instance with no synchronization; separate from banners made with the
     * constructor.
     */
    private static Banner instance = null;

    private String mBannerUrl;

    private String mBannerId;

    /**
     * Banner Bitmap
     */
    private Bitmap mBitmap;

    /**
     * Banner's click action: 301 click to web, 302 click to call, 303 click to sms,
     * 304 landing page
     */
    private int mClickAction;

    private String mNumberToCall;

    private String mNumberToSms;

    private String mClickToWeb;
    
    private String mMessageToSms;
    
    private String mTargetOnLandingPage = null;
    
    private String mSourceContext = null;
    private String mTargetContext = null;
    
    private String mLatitude;
    
    private String mLongitude;

    /**
     * HTML segment support
     * 
     */
    private String mHtmlSegment;
    
    /**
     * Default HTML5 content that is used until setHtml5Segment replaces it.
     */
    private String mHtml5Segment = 
            "<html>" +
            "<head>" +
            "<meta charset=\"UTF-8\" />" +
            "<meta name=\"viewport\" content=\"target-densitydpi=240\" />" +
            "<title>Canvas Test</title>" +
            "</head>" +
            "<body style=\"margin: 0; padding: 0\">" +
            "<section>" +
            "<a href=\"tel:123456\">" +
            "<div style=\"border: 1px solid black; width: 480px; height: 80px; margin:0px; padding:0px;\">" +
            "<canvas id=\"canvas\" width=\"478\" height=\"78\">This text is displayed if your browser does not support HTML5 Canvas.</canvas>" +
            "</div>" +
            "</a>" +
            "<script type=\"text/javascript\">" +
            "var canvas;  var ctx;var dx = 5;var dy = 2;var WIDTH = 480;var HEIGHT = 80; var x = WIDTH - 77;var y = HEIGHT - 33;" +
            "function circle(x,y,r) {" +
            "ctx.beginPath();" +
            "ctx.arc(x, y, r, 0, Math.PI*2, true);" +
            "ctx.fill();" +
            "}" +
            "function rect(x,y,w,h) {" +
            "ctx.beginPath();" +
            "ctx.rect(x,y,w,h);" +
            "ctx.closePath();" +
            "ctx.fill();" +
            "}" +
            "function clear() {" +
            "ctx.clearRect(0, 0, WIDTH, HEIGHT);" +
            "}" +
            "function init() {" +
            "canvas = document.getElementById(\"canvas\");" +
            "ctx = canvas.getContext(\"2d\");" +
            "return setInterval(draw, 10);" +
            "}" +
            "function draw() {" +
            "clear();" +
            "ctx.fillStyle = \"#FAF7F8\";" +
            "rect(0,0,WIDTH,HEIGHT);" +
            "ctx.fillStyle = \"#444444\";" +
            "circle(x, y, 10);" +
            "if (x + dx > WIDTH || x + dx < 0)dx = -dx;" +
            "if (y + dy > HEIGHT || y + dy < 0)dy = -dy;" +
            "x += dx;y += dy;" +
            "}" +
            "init();" +
            "</script>" + 
            "</section>" +
            "</body>" +
            "</html>";

    private int mBannerType = BANNER_TYPE_BITMAP;
    
    public Statistic statistics;
    
    /**
     * @return the mLatitude
     */
    public String getLatitude()
    {
        return mLatitude;
    }

    /**
     * @param latitude the mLatitude to set
     */
    public void setLatitude(String latitude)
    {
        this.mLatitude = latitude;
    }

    /**
     * @return the mLongitude
     */
    public String getLongitude()
    {
        return mLongitude;
    }

    /**
     * @param longitude the mLongitude to set
     */
    public void setLongitude(String longitude)
    {
        this.mLongitude = longitude;
    }

    private String mAppId;
    private Map<String, String> mMetaDatas;
    private int mBannerIndex;
    private AdProduct mAdProduct;
    private boolean mAlwaysOnTop;
    private Date mExpirationDate;
    private Date mStartDate;    
    private ArrayList<String> mProfileIds;

    public static Banner getInstance() {
        if (instance == null) {
            instance = new Banner();
        }
        return instance;
    }

    public Banner() {
        // Each banner carries its own statistics object, which the cache resets and reports on.
        statistics = new Statistic();
    }

    /**
     * @return the mBannerId
     */
    public String getBannerId() {
        return mBannerId;
    }

    /**
     * @param bannerId the mBannerId to set
     */
    public void setBannerId(String bannerId) {
        this.mBannerId = bannerId;
    }

    /**
     * Set the url of image in server
     * 
     * @param bannerUrl the url of banner
     */
    public void setBannerUrl(String bannerUrl) {
        // The type is derived here, so a banner only becomes HTML5 when its URL is set through
        // this method.
        mBannerUrl = bannerUrl;
        setBannerType();
    }

    /**
     * Get the url of banner
     * 
     * @return the url of banner
     */
    public String getBannerUrl() {
        return mBannerUrl;
    }
    
    private void setBannerType()
    {
        // getBannerName returns null for a null URL, so setting a null URL throws here.
        String names[] = getBannerName().split("\\.");
        // "abc_x.html" gives "html"; a name without a dot yields the whole name, so the type stays
        // bitmap.
        String type = names[names.length -1];
        if(type.equalsIgnoreCase("html"))
        { 
            mBannerType = BANNER_TYPE_HTML5;
        }
    }
    
    public int getBannerType()
    {
        return mBannerType;
    }
    
    /**
     * @return the mClickToWeb
     */
    public String getClickToWeb()
    {
        return mClickToWeb;
    }


    /**
     * @param clickToWeb the mClickToWeb to set
     */
    public void setBannerClickToWeb(String clickToWeb)
    {
        this.mClickToWeb = clickToWeb;
    }

    /**
     * @param htmlSegment the mHtmlSegment to set
     */
    public void setBannerClickToHtml(String htmlSegment)
    {
        this.mHtmlSegment = htmlSegment;
    }

    /**
     * @return the mHtmlSegment
     */
    public String getBannerClickToHtml()
    {
        return mHtmlSegment;
    }

    /**
     * @return the mNumberToSms
     */
    public String getNumberToSms()
    {
        return mNumberToSms;
    }

    /**
     * @param numberToSms the mNumberToSms to set
     */
    public void setNumberToSms(String numberToSms)
    {
        this.mNumberToSms = numberToSms;
    }

    /**
     * @return the mMessageToSms
     */
    public String getMessageToSms()
    {
        return mMessageToSms;
    }

    /**
     * @param messageToSms the mMessageToSms to set
     */
    public void setMessageToSms(String messageToSms)
    {
        this.mMessageToSms = messageToSms;
    }

    /**
     * @return the mNumberToCall
     */
    public String getClickToCall()
    {
        return mNumberToCall;
    }

    /**
     * @param clickToCall the mNumberToCall to set
     */
    public void setBannerClickToCall(String clickToCall)
    {
        this.mNumberToCall = clickToCall;
    }

    /**
     * Get bitmap of banner
     * 
     * @return the bitmap of banner
     */
    public Bitmap getBannerBitmap()
    {
        return mBitmap;
    }

    /**
     * Set bitmap of banner
     * 
     * @param bitmap
     */
    public void setBannerBitmap(Bitmap bitmap)
    {
        this.mBitmap = bitmap;
    }

    /**
     * @return the mClickAction
     */
    public int getClickAction()
    {
        return mClickAction;
    }

    /**
     * @param action the mClickAction to set
     */
    public void setClickAction(int action)
    {
        this.mClickAction = action;
    }
    
    /**
     * Joins the last two path segments, e.g. ".../img/7/a.png" gives "7_a.png"; a URL with no "/"
     * throws.
     */
    public String getBannerName()
    {
        if(mBannerUrl == null)
            return null;
        String names[] = mBannerUrl.split("/");
        return names[names.length -2] + "_" + names[names.length -1];
    }
    
    public void setTargetOnLandingPage(String targetOnLandingPage)
    {
        mTargetOnLandingPage = targetOnLandingPage;
    }
    
    /**
     * Builds the click target from the click action codes (301 web, 302 call, 303 sms, 304 landing
     * page).
     */
    public String getTarget(boolean isLanding)
    {
        String target = null;
        switch (mClickAction)
        {
            case AdConfig.CLICK_ACTION_CALL:
                // A missing number yields "tel:null" rather than null.
                target = "tel:" + mNumberToCall;
                break;
            case AdConfig.CLICK_ACTION_SMS:
                target = "sms:" + mNumberToSms;
                break;
            case AdConfig.CLICK_ACTION_WEB:
                target = mClickToWeb;
                break;
            case AdConfig.CLICK_ACTION_HTML:
                if (isLanding)
                {
                    // For a landing page the stored target is used when isLanding is true,
                    // otherwise the banner id.
                    target = mTargetOnLandingPage;
                }
                else
                {
                    target = mBannerId;
                }
                break;

            // Unknown actions return null.
            default:
                break;
        }
        return target;
    }


    /**
     * @return the html5Segment
     */
    public String getHtml5Segment()
    {
        return mHtml5Segment;
    }
    
    public void setHtml5Segment(String html5Segment)
    {
        this.mHtml5Segment = html5Segment;
    }

    /**
     * @return the sourceContext
     */
    public String getSourceContext()
    {
        return mSourceContext;
    }

    /**
     * @param sourceContext the sourceContext to set
     */
    public void setSourceContext(String sourceContext)
    {
        mSourceContext = sourceContext;
    }

    /**
     * @return the targetContext
     */
    public String getTargetContext()
    {
        return mTargetContext;
    }

    /**
     * @param targetContext the targetContext to set
     */
    public void setTargetContext(String targetContext)
    {
        mTargetContext = targetContext;
    }

    /**
     * @return the appId
     */
    public String getAppId()
    {
        return mAppId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId)
    {
        mAppId = appId;
    }

    /**
     * @return the expirationDate
     */
    public Date getExpirationDate()
    {
        return mExpirationDate;
    }

    /**
     * @param expirationDate the expirationDate to set
     */
    public void setExpirationDate(Date expirationDate)
    {
        mExpirationDate = expirationDate;
    }

    /**
     * @return the metaDatas
     */
    public Map<String, String> getMetaDatas()
    {
        return mMetaDatas;
    }

    /**
     * @param metaDatas the metaDatas to set
     */
    public void setMetaDatas(Map<String, String> metaDatas)
    {
        mMetaDatas = metaDatas;
    }

    /**
     * Index of the banner in the banner cache, used to place the banner view.
     * @return the bannerIndex
     */
    public int getBannerIndex()
    {
        return mBannerIndex;
    }

    /**
     * Index of the banner in the banner cache, used to place the banner view.
     * @param bannerIndex the bannerIndex to set
     */
    public void setBannerIndex(int bannerIndex)
    {
        mBannerIndex = bannerIndex;
    }

    /**
     * Get the banner product information
     * @return the adProduct
     */
    public AdProduct getAdProduct()
    {
        return mAdProduct;
    }

    /**
     * Set the banner product information
     * @param adProduct the adProduct to set
     */
    public void setAdProduct(AdProduct adProduct)
    {
        mAdProduct = adProduct;
    }

    /**
     * Get the banner's start date
     * @return the startDate
     */
    public Date getStartDate()
    {
        return mStartDate;
    }

    /**
     * Set the banner's start date
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate)
    {
        mStartDate = startDate;
    }

    /**
     * @return the alwaysOnTop
     */
    public boolean isAlwaysOnTop()
    {
        return mAlwaysOnTop;
    }

    /**
     * @param alwaysOnTop the alwaysOnTop to set
     */
    public void setAlwaysOnTop(boolean alwaysOnTop)
    {
        mAlwaysOnTop = alwaysOnTop;
    }

    /**
     * @return the profileIds
     */
    public ArrayList<String> getProfileIds()
    {
        return mProfileIds;
    }

    /**
     * @param profileIds the profileIds to set
     */
    public void setProfileIds(ArrayList<String> profileIds)
    {
        mProfileIds = profileIds;
    }
}
