/*
 * Turns a notification's JSON app data into an ADNotification. The keys action, adimg_url and a
 * nested adProduct object (Id, Name, Price, Quantity) are copied only when present, so missing
 * keys leave fields unset. A JSONException is logged and the partly filled object is still
 * returned, so callers never get null.
 */
package com.norlelor.asset.retailapp.tns;

import com.norlelor.asset.advertising.data.AdProduct;
import com.norlelor.asset.advertising.shard.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {
	private static final String KEY_AD_PRODUCT = "adProduct";

	private static final String KEY_ACTION = "action";
	
	private static final String KEY_AD_URL = "adimg_url";
	
	private static final String KEY_AD_PRODUCT_ID = "Id";
	private static final String KEY_AD_PRODUCT_NAME = "Name";
	private static final String KEY_AD_PRODUCT_PRICE = "Price";
	private static final String KEY_AD_PRODUCT_QUANTITY = "Quantity";
	
	
	private static final String LOG_TAG = "JsonParser";
	
	
	public static ADNotification parseADNotification(String json){
		ADNotification notification = new ADNotification();
		try
		{
			// For example, {"action":"101"} yields action type "101" with URL and product unset.
			final JSONObject jsonObject = new JSONObject(json);
				if(jsonObject.has(KEY_ACTION)){
					notification.setActionType(jsonObject.getString(KEY_ACTION));
				}
				
				if(jsonObject.has(KEY_AD_URL)){
					notification.setAdURL(jsonObject.getString(KEY_AD_URL));
				}
				
				if(jsonObject.has(KEY_AD_PRODUCT)){
					// Read last, so if a product field has the wrong type (Price "abc") the
					// exception skips the product while action and URL remain set.
					notification.setAdProduct(parseAdProduct(jsonObject.getJSONObject(KEY_AD_PRODUCT)));
				}
			
		}catch(final JSONException e){
		
			LogUtil.e(LOG_TAG, "ParseBanners JSONException " + e.toString());
			
		}
		
		return notification;
	}
		

	
	private static AdProduct parseAdProduct(JSONObject jsonObject) throws JSONException{
		AdProduct adProduct = new AdProduct();
		
		if(jsonObject.has(KEY_AD_PRODUCT_ID)){
			adProduct.setId(jsonObject.getString(KEY_AD_PRODUCT_ID));
		}
		
		if(jsonObject.has(KEY_AD_PRODUCT_NAME)){
			adProduct.setName(jsonObject.getString(KEY_AD_PRODUCT_NAME));
		}
		
		if(jsonObject.has(KEY_AD_PRODUCT_PRICE)){
			adProduct.setPrice(jsonObject.getDouble(KEY_AD_PRODUCT_PRICE));
		}
		
		if(jsonObject.has(KEY_AD_PRODUCT_QUANTITY)){
			// getInt also accepts a numeric string such as "3".
			adProduct.setQuantity(jsonObject.getInt(KEY_AD_PRODUCT_QUANTITY));
		}
		
		return  adProduct;
	}
}
