/*
 * Builds the click-statistics report sent for a banner sequence. create walks the banners under
 * keys "0" up to the cache size, the same index keys JsonParser assigns, and collects one entry
 * for each banner with a nonzero report click count. Entries carry the click count and banner id,
 * plus the source and target contexts when clicks came from the landing page. The result is a JSON
 * string with ApplicationId and Statistics, or null when no banner had clicks.
 */
package com.norlelor.asset.advertising.models;

import com.norlelor.asset.advertising.data.Banner;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.shard.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonReport {
    private static final String LOG_TAG = "JsonReport";


    /**
     * Returns null rather than an empty report when nothing was clicked. A JSONException while
     * building one entry drops just that entry and leaves the rest.
     */
    public static String create(BannersSequence banners, boolean clickOnLandingPage) {
        String  jsonReportString = null;

        JSONArray bannerClickArray  = new JSONArray();
        JSONArray bannerVisibleArray = new JSONArray();

        for ( int i = 0; i < banners.getBannerCacheSize(); i++ ) {
            Banner banner = banners.getBanner(Integer.toString(i));
            JSONObject bannerClickJson = new JSONObject();
            if ( banner.statistics.getReportClickCount() != 0) {
                try {
                    // Contexts are added only when both the flag is set and the banner has a
                    // source context.
                    if ( clickOnLandingPage && banner.getSourceContext() != null) {
                        bannerClickJson.put("SourceContext", banner.getSourceContext());
                        bannerClickJson.put("TargetContext", banner.getTargetContext());
                    }
                    bannerClickJson.put("ClickCount", banner.statistics.getReportClickCount());
                    bannerClickJson.put("BannerId", banner.getBannerId());
                    bannerClickArray.put(bannerClickArray.length(), bannerClickJson);
                } catch (JSONException e) {
                    LogUtil.e(LOG_TAG,"createJsonReport JSONException  e=" + e.toString());
                }
            }
        }

        // isNull(0) is true for an empty array, so a report is built only when at least one entry
        // exists. For example, if every banner has a click count of 0, the method returns null.
        if ( !bannerVisibleArray.isNull(0) || !bannerClickArray.isNull(0) ) {
            JSONObject jsonReportObj = new JSONObject();
            try {
                // ApplicationId is left out when the sequence has none, and Statistics is still
                // written.
                if ( banners.getApplicationId() != null ) {
                    jsonReportObj.put("ApplicationId", banners.getApplicationId());
                }

                jsonReportObj.put("Statistics", bannerClickArray);

            } catch (JSONException e) {
                LogUtil.e(LOG_TAG,"createJsonReport JSONException  e=" + e.toString());
            }

            jsonReportString = jsonReportObj.toString();
        }

        // Logged on every call, including when the result is null.
        LogUtil.d(LOG_TAG,banners.getAdViewId() + " jsonReportString =" + jsonReportString);

        return jsonReportString;
    }
}
