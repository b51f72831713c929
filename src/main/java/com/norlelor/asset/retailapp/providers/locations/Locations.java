/*
 * Column names, nested table groups and content URI builders shared by LocationsDatabase and
 * LocationsProvider. Each builder joins its packageName argument, which callers pass as the package
 * name, with LocationsProvider.PROVIDER_NAME and a base path. The resulting URI therefore matches
 * one that the provider registers in its UriMatcher.
 */
package com.norlelor.asset.retailapp.providers.locations;

import android.net.Uri;

/**
 * This is the static class for locations storing and retrieving.
 * 
 * 
 */
public class Locations {

	/**
	 * Text primary key of the locations table, and the column updateItems matches on when
	 * locations are bulk inserted.
	 */
	public static final String ID = "_id";
	public static final String CLASS_NAME = "class_name";
	public static final String FEEDBACK_URL = "feedback_url";
	public static final String MANAGER_NUMBER = "manager_number";
	public static final String STORE_NUMBER = "location_number";
	/**
	 * Also the only column of the updated table, which holds the last update timestamp.
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String LONGITUDE = "longitude";
	public static final String LATITUDE = "latitude";
	public static final String COUNTRY = "country";
	public static final String AREA = "area";
	public static final String CITY = "city";
	public static final String STREET1 = "street1";
	public static final String STREET2 = "street2";
	public static final String POSTAL_CODE = "postal_code";
	public static final String WEBSITE = "website";
	/**
	 * Stored as INTEGER, unlike the DOUBLE longitude and latitude columns.
	 */
	public static final String DISTANCE = "distance";
	public static final String OPEN_TIMES = "opening_times";
	public static final String OPEN_EXPS = "opening_exps";
	public static final String EMAIL = "email";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String IMAGE_URL = "image_url";
	public static final String MAP_IMAGE_URL ="map_image_url";
	public static final String FB_BROWSER_URL = "facebookBrowserUrl";
	public static final String FB_APPLICATION_URL = "facebookAppUrl";
	public static final String FAVOURITE ="favourite";
	

	public static final Uri getContentUri(String packageName){
		return Uri.parse("content://" + packageName + LocationsProvider.PROVIDER_NAME + "/" + LocationsProvider.LOCATIONS_BASE_PATH);
	}
	
	/**
	 * Location Services Table
	 * 
	 * 
	 */
	public static final class Services {

		/*
		 * Id | name | description | imageUrl | locationId PK Foreign Key
		 */

		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String IMAGE_URL = "image_url";
		/**
		 * Ties each service row to a location _id; together with ID it forms the services table's
		 * primary key.
		 */
		public static final String LOCATION_ID = "location_id";
		
		public static final Uri getContentUri(String packageName){
			// Yields the ".../locations/services" URI, which the provider maps to the services
			// table.
			return Uri.parse("content://" + packageName + LocationsProvider.PROVIDER_NAME + "/" + LocationsProvider.LOCATION_SERVICES_BASE_PATH);
		}
	}

	
	/**
	 * Static class which handles the service call and responds with the result and validation period.
	 * 
	 *
	 */
	public static final class SyncService {
		public static final String SYNC_DONE = "Locations.SyncService.SYNC_DONE";
		public static final String SERVICE_ADDRESS = "address";
		public static final String SERVICE_USERNAME = "username";
		public static final String SERVICE_PASSWORD = "password";
		public static final String APPLICATION_NAME = "app_name";
		public static final String SERVICE_CID = "cid";
		public static final String DATA_VALIDITY_PERIOD = "validity_period";
		public static final String SYNC_RESULT = "result";
		public static final String SYNC_NOW = "sync_now";
		
		
		public static final Uri getSyncUri(String packageName){
			// Same URI as Locations.getContentUri; the provider sends it as the data of the
			// ACTION_SYNC intent on every locations query.
			return Uri.parse("content://" + packageName + LocationsProvider.PROVIDER_NAME + "/" + LocationsProvider.LOCATIONS_BASE_PATH);
		}
	}
	
	/**
	 * Static class with the action and position keys for the distance calculation.
	 * 
	 *
	 */
	public static final class DistanceService {
		public static final String ACTION_CALCULATE = "com.norlelor.locations.action.CALCULATE";
		public static final String LATITUDE = "latitude";
		public static final String LONGITUDE = "longitude";
		
		public static final Uri getSyncUri(String packageName){
			// Returns the same locations URI as getContentUri and SyncService.getSyncUri.
			return Uri.parse("content://" + packageName + LocationsProvider.PROVIDER_NAME + "/" + LocationsProvider.LOCATIONS_BASE_PATH);
		}
	}

}
