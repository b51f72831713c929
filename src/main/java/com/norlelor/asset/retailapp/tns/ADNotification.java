package com.norlelor.asset.retailapp.tns;

import com.norlelor.asset.advertising.data.AdProduct;

/**
 * Holds what one notification's app data asked for; any field stays null when its key is absent
 * from the JSON, so callers must not assume all three are set.
 */
public class ADNotification {

	private String actionType;
	private AdProduct adProduct;
	private String adUrl;
	
	

	/**
	 * @return the actionType
	 */
	public String getActionType() {
		return actionType;
	}

	/**
	 * @param actionType the actionType to set
	 */
	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/**
	 * @return the adProduct
	 */
	public AdProduct getAdProduct() {
		return adProduct;
	}

	/**
	 * @param adProduct the adProduct to set
	 */
	public void setAdProduct(AdProduct adProduct) {
		this.adProduct = adProduct;
	}

	/**
	 * @return the adURL
	 */
	public String getAdURL() {
		return adUrl;
	}

	/**
	 * @param adURL the adURL to set
	 */
	public void setAdURL(String adURL) {
		adUrl = adURL;
	}
}
