/*
 * Turns a banner-list JSON response into a BannersSequence. parseBanners first checks the Ok flag
 * and reads the sequence-wide interval, timeout, effect type and optional group list. It then
 * builds one Banner per array entry, with optional fields, start and expiration dates and a single
 * click action picked in a fixed priority order. Banners whose expiration date has passed are
 * dropped, and the rest are stored under consecutive string keys starting at "0". parseAdProduct
 * fills product details for both the AdProduct key and the shopping-list click action.
 */
package com.norlelor.asset.advertising.models;

import com.norlelor.asset.advertising.data.AdProduct;
import com.norlelor.asset.advertising.data.Banner;
import com.norlelor.asset.advertising.data.BannersSequence;
import com.norlelor.asset.advertising.shard.AdConfig;
import com.norlelor.asset.advertising.shard.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
    private static final String LOG_TAG                 = "JsonParser";

    /**
     * Length of the marker "src='" (five characters), added to its index to land on the first
     * character of the URL.
     */
    private static final int    HTML_OFFSET             = 5;

    /**
     * Key read inside the ClickToAppStore object, not at banner level.
     */
    private static final String KEY_APPID               = "Android";
    private static final String KEY_ALWAYS_ON_TOP       = "AlwaysOnTop";
    private static final String KEY_BANNERID            = "BannerId";
    private static final String KEY_TIMEOUT             = "ValiditeTimeout";
    private static final String KEY_INTERVAL            = "SequenceInterval";
    private static final String KEY_BANNERURL           = "BannerUrl";
    private static final String KEY_BANNERS             = "Banners";
    private static final String KEY_GROUP_LIST          = "GroupList";
    private static final String KEY_PROFILE_IDS         = "ProfileIds";
    private static final String KEY_META_DATAS          = "Metadatas";

    private static final String KEY_AD_PRODUCT          = "AdProduct";
    private static final String KEY_AD_PRODUCT_ID       = "Id";
    private static final String KEY_AD_PRODUCT_NAME     = "Name";
    private static final String KEY_AD_PRODUCT_PRICE    = "Price";
    private static final String KEY_AD_PRODUCT_QUANTITY = "Quantity";

    private static final String KEY_CLICKTOWEB                  = "ClickToWeb";
    private static final String KEY_CLICKTOCALL                 = "ClickToCall";
    private static final String KEY_CLICKTOAPPSTORE             = "ClickToAppStore";
    private static final String KEY_CLICKTOSMS                  = "ClickToSms";
    private static final String KEY_CLICKTOMMS                  = "ClickToMms";
    private static final String KEY_CLICKTONAVIGATE             = "ClickToNavigate";
    private static final String KEY_CLICKTOADDTOSHOPPINGLIST    = "ClickToAddToShoppingList";
    private static final String KEY_CLICKTOLOCALHTML            = "ClickToLocalHtml";

    private static final String KEY_NUMBER          = "Number";
    private static final String KEY_MESSAGE         = "Message";
    private static final String KEY_SUBJECT         = "Subject";

    private static final String KEY_START_DATE      = "StartDate";
    private static final String KEY_EXPIRATION_DATE = "ExpirationDate";

    private static final String KEY_OK              = "Ok";
    private static final String KEY_EFFECT_TYPE     = "EffectType";

    private static final String KEY_LATITUDE        = "Latitude";
    private static final String KEY_LONGITUDE       = "Longitude";


    /**
     * Fills the given sequence in place. Whenever the method returns normally the result is true,
     * so callers cannot tell a full parse from a failed one by the return value. Any JSONException
     * ends parsing at that point and is logged, and banners already added stay in the sequence.
     */
    public static boolean parseBanners(String content, BannersSequence banners) {
        try {
            JSONObject jsonObj = new JSONObject(content);

            // A missing Ok key throws into the catch below. Any value other than "true" leaves the
            // sequence untouched and still returns true.
            if ( jsonObj.getString(KEY_OK).equals("true") ) {
                // Both numbers are read as text and converted with parseInt. Text that is not a
                // whole number throws NumberFormatException, which the JSONException handler does
                // not catch, so it reaches the caller.
                banners.setSequenceInterval( Integer.parseInt(jsonObj.getString(KEY_INTERVAL)) );
                banners.setValidityTimeout( Integer.parseInt(jsonObj.getString(KEY_TIMEOUT)) );
                banners.setEffectType(jsonObj.getString(KEY_EFFECT_TYPE));

                if ( jsonObj.has(KEY_GROUP_LIST) ) {
                    ArrayList<String> groups = new ArrayList<String>();
                    JSONArray jsonGroups =  jsonObj.getJSONArray(KEY_GROUP_LIST);
                    for ( int i = 0; i < jsonGroups.length(); i++) {
                        // Each element is stored through toString, so a numeric group such as 7
                        // becomes "7".
                        groups.add(jsonGroups.get(i).toString());
                    }
                    banners.setGroups(groups);
                }
                JSONArray bannerArray = jsonObj.getJSONArray(KEY_BANNERS);

                // Counts only banners actually added, so keys stay gap-free when expired entries
                // are skipped. For example, with three entries where the second has expired, the
                // stored keys are "0" and "1". JsonReport looks banners up by these index strings.
                int j = 0;
                for ( int i = 0; i < bannerArray.length(); i++ ) {
                    JSONObject sJsonObj = bannerArray.getJSONObject(i);

                    Banner banner = new Banner();

                    // Each optional field is set only when its key is present, so absent keys
                    // leave the Banner's own defaults in place.
                    if ( sJsonObj.has(KEY_ALWAYS_ON_TOP) ) {
                        banner.setAlwaysOnTop( sJsonObj.getBoolean(KEY_ALWAYS_ON_TOP) );
                    }

                    if ( sJsonObj.has(KEY_BANNERURL) ) {
                        banner.setBannerUrl( sJsonObj.getString(KEY_BANNERURL) );
                    }

                    if ( sJsonObj.has(KEY_BANNERID) ) {
                        banner.setBannerId( sJsonObj.getString(KEY_BANNERID) );
                    }

                    if ( sJsonObj.has(KEY_AD_PRODUCT) ) {
                        // This product may be replaced later if the banner's click action is
                        // ClickToAddToShoppingList.
                        banner.setAdProduct( parseAdProduct(sJsonObj.getJSONObject(KEY_AD_PRODUCT)) );
                    }

                    if ( sJsonObj.has(KEY_META_DATAS) ) {
                        // All objects in the array are merged into one map, so a later duplicate
                        // key wins. For example, [{"a":"1"},{"a":"2"}] gives a=2.
                        Map<String, String> metaDatas = new HashMap<String, String>();
                        JSONArray metaDatasArray = sJsonObj.getJSONArray(KEY_META_DATAS);
                        for ( int k = 0; k < metaDatasArray.length(); k++ ) {
                            JSONObject JsonMetaData = metaDatasArray.getJSONObject(k);
                            Iterator<String> iterator = JsonMetaData.keys();
                            while ( iterator.hasNext() ) {
                                String key     = iterator.next();
                                String value   = JsonMetaData.getString(key);
                                metaDatas.put(key, value);
                            }
                        }

                        banner.setMetaDatas(metaDatas);
                    }

                    if ( sJsonObj.has(KEY_PROFILE_IDS) ) {
                        ArrayList<String> pIds = new ArrayList<String>();
                        JSONArray JsonIds = sJsonObj.getJSONArray(KEY_PROFILE_IDS);

                        for ( int m = 0; m < JsonIds.length(); m++ ) {
                            // Ids are read as longs and kept as decimal text, so 42 is stored as
                            // "42". A non-numeric entry throws JSONException and ends the whole
                            // parse.
                            pIds.add( String.valueOf(JsonIds.getLong(m)) );
                        }
                        banner.setProfileIds(pIds);
                    }


                    // StartDate - optional
                    if ( sJsonObj.has(KEY_START_DATE) ) {
                        // Date text must match this pattern, with the zone given as a numeric
                        // offset such as +0200.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date date = null;

                        String dateText = sJsonObj.getString(KEY_START_DATE);

                        try {
                            date = dateFormat.parse(dateText);
                        } catch (ParseException e) {
                            // A parse failure is only printed; the banner is kept with a null
                            // start date.
                            e.printStackTrace();
                        }

                        banner.setStartDate(date);
                    }



                    // ExpirationDate - optional
                    if ( sJsonObj.has(KEY_EXPIRATION_DATE) ) {
                        // Same pattern as StartDate; on a parse failure the expiration date is set
                        // to null and the banner is kept, as one without an expiration date.
                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date date = null;

                        String dateText = sJsonObj.getString(KEY_EXPIRATION_DATE);

                        try {
                            date = dateFormat.parse(dateText);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        banner.setExpirationDate(date);

                        Date now = new Date();
                        // An expired banner is skipped before its click action is read and before
                        // j advances, so it takes no key. An unparsable date leaves date null, and
                        // such a banner is kept.
                        if ( date != null && now.after(date) ) {
                            continue;
                        }
                    }

                    // Only the first click key found in this order is used: Web, Call, Sms, Mms,
                    // Navigate, AddToShoppingList, AppStore, LocalHtml. A banner with none of them
                    // gets no click action set here.
                    if ( sJsonObj.has(KEY_CLICKTOWEB) ) {
                        if ( sJsonObj.getString(KEY_CLICKTOWEB) != null ) {
                            banner.setBannerClickToWeb(sJsonObj.getString(KEY_CLICKTOWEB));
                            banner.setClickAction(AdConfig.CLICK_ACTION_WEB);
                        }
                    } else if ( sJsonObj.has(KEY_CLICKTOCALL) ) {
                        if ( sJsonObj.getString(KEY_CLICKTOCALL) != null ) {
                            banner.setBannerClickToCall(sJsonObj.getString(KEY_CLICKTOCALL));
                            banner.setClickAction(AdConfig.CLICK_ACTION_CALL);
                        }
                    } else if ( sJsonObj.has(KEY_CLICKTOSMS) ) {
                        if ( sJsonObj.getJSONObject(KEY_CLICKTOSMS) != null ) {
                            JSONObject smsJsonObj = sJsonObj.getJSONObject(KEY_CLICKTOSMS);
                            // Number is required. If it is missing, JSONException abandons this
                            // banner and every banner after it.
                            banner.setNumberToSms(smsJsonObj.getString(KEY_NUMBER));
                            if ( smsJsonObj.has(KEY_MESSAGE) ) {
                                banner.setMessageToSms(smsJsonObj.getString(KEY_MESSAGE));
                            }
                            banner.setClickAction(AdConfig.CLICK_ACTION_SMS);
                        }
                    } else if ( sJsonObj.has(KEY_CLICKTOMMS) ) {
                        if ( sJsonObj.getJSONObject(KEY_CLICKTOMMS) != null ) {
                            JSONObject smsJsonObj = sJsonObj.getJSONObject(KEY_CLICKTOMMS);
                            // MMS reuses the SMS fields and action code, and its Subject is stored
                            // as the message text.
                            banner.setNumberToSms(smsJsonObj.getString(KEY_NUMBER));
                            if ( smsJsonObj.has(KEY_SUBJECT) ) {
                                banner.setMessageToSms(smsJsonObj.getString(KEY_SUBJECT));
                            }
                            banner.setClickAction(AdConfig.CLICK_ACTION_SMS);
                        }
                      } else if ( sJsonObj.has(KEY_CLICKTONAVIGATE) ) {
                        if ( sJsonObj.getJSONObject(KEY_CLICKTONAVIGATE) != null ) {
                            JSONObject NaviJsonObj = sJsonObj.getJSONObject(KEY_CLICKTONAVIGATE);
                            // Both coordinates are required and are kept as strings, not numbers.
                            banner.setLatitude(NaviJsonObj.getString(KEY_LATITUDE));
                            banner.setLongitude(NaviJsonObj.getString(KEY_LONGITUDE));

                            banner.setClickAction(AdConfig.CLICK_ACTION_NAVI);
                        }
                      } else if ( sJsonObj.has(KEY_CLICKTOADDTOSHOPPINGLIST) ) {
                        if ( sJsonObj.getJSONObject(KEY_CLICKTOADDTOSHOPPINGLIST) != null ) {
                            // Overwrites any product set from the AdProduct key above.
                            banner.setAdProduct( parseAdProduct(sJsonObj.getJSONObject(KEY_CLICKTOADDTOSHOPPINGLIST)) );
                            banner.setClickAction(AdConfig.CLICK_ACTION_ADD_TO_SHOPPINGLIST);
                        }
                    } else if ( sJsonObj.has(KEY_CLICKTOAPPSTORE) ) {
                        if ( sJsonObj.getJSONObject(KEY_CLICKTOAPPSTORE) != null ) {
                            JSONObject AppJsonObj = sJsonObj.getJSONObject(KEY_CLICKTOAPPSTORE);
                            banner.setAppId(AppJsonObj.getString(KEY_APPID));

                            banner.setClickAction(AdConfig.CLICK_ACTION_MARKET);
                        }
                    } else if ( sJsonObj.has(KEY_CLICKTOLOCALHTML) ) {
                        String htmlJsonString = sJsonObj.getString(KEY_CLICKTOLOCALHTML);
                        // Extracts the image URL from markup shaped like <image src='URL'/> and
                        // uses it as the banner image, overriding BannerUrl. Markup in another
                        // form keeps the BannerUrl.
                        int urlStart = htmlJsonString.indexOf("src='") + HTML_OFFSET;
                        // Worked case: for "<image src='a.png'/>", indexOf("src='") is 7, so
                        // urlStart is 12 and "'/>" is found at 17, giving "a.png". When "src='" is
                        // absent, indexOf returns -1 and urlStart becomes 4, which fails the >=
                        // HTML_OFFSET test.
                        if ( htmlJsonString.contains("image src") && urlStart >= HTML_OFFSET && htmlJsonString.indexOf("'/>", urlStart) >= 0 ){
                            String imageUrl = htmlJsonString.substring( urlStart, htmlJsonString.indexOf("'/>", urlStart) );
                            banner.setBannerUrl(imageUrl);
                        }
                        if ( htmlJsonString != null ) {
                            // The whole markup string is stored for the click, not just the
                            // extracted URL.
                            banner.setBannerClickToHtml(sJsonObj.getString(KEY_CLICKTOLOCALHTML));
                            banner.setClickAction(AdConfig.CLICK_ACTION_HTML);
                        }
                    }

                    banners.addBanner( Integer.toString(j), banner );
                    j++;
                 }
            }
        } catch (JSONException e) {
            LogUtil.e(LOG_TAG, "ParseBanners JSONException " + e.toString());
        }

        return true;
    }

    /**
     * All four fields are optional. A Price or Quantity value that cannot be read as a number
     * throws JSONException, which ends the parse in parseBanners' handler.
     */
    private static AdProduct parseAdProduct(JSONObject jsonObject) throws JSONException {
        AdProduct adProduct = new AdProduct();
        if ( jsonObject.has(KEY_AD_PRODUCT_ID) ) {
            adProduct.setId( jsonObject.getString(KEY_AD_PRODUCT_ID) );
        }

        if ( jsonObject.has(KEY_AD_PRODUCT_NAME) ) {
            adProduct.setName( jsonObject.getString(KEY_AD_PRODUCT_NAME) );
        }

        if ( jsonObject.has(KEY_AD_PRODUCT_PRICE) ) {
            adProduct.setPrice( jsonObject.getDouble(KEY_AD_PRODUCT_PRICE) );
        }

        if ( jsonObject.has(KEY_AD_PRODUCT_QUANTITY) ) {
            adProduct.setQuantity( jsonObject.getInt(KEY_AD_PRODUCT_QUANTITY) );
        }

        return adProduct;
    }
}
