/*
 * Holds shared constants for the advertising code: numeric click-action codes, server path
 * suffixes, and non-final static connection settings and an index that any code can reassign at
 * run time.
 */
package com.norlelor.asset.advertising.shard;

public class AdConfig {
    public static final int CLICK_ACTION_WEB = 301;

    public static final int CLICK_ACTION_CALL = 302;

    public static final int CLICK_ACTION_SMS = 303;

    public static final int CLICK_ACTION_HTML = 304;

    public static final int CLICK_ACTION_MARKET = 305;

    public static final int CLICK_ACTION_NAVI = 306;
    public static final int CLICK_ACTION_ADD_TO_SHOPPINGLIST = 307;

	public static String AD_HOST = "";	
	
	public static String AD_APP_ID = "";

	public static String AD_USERNAME = "";

	public static String AD_PSW = "";
	
	public static final String AD_SERVICE = "/advertising-mobile-services/ads?";

	/**
	 * The upload thread in AdService appends this to the banner sequence's host, then adds a udid
	 * query parameter.
	 */
	public static final String AD_REPORT = "/advertising-mobile-services/adStatistics";
	
	public static int ACTIVATED_INDEX = 0;

}
