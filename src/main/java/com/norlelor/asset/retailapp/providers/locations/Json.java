/*
 * String constants naming the keys of a location JSON response, grouped under Locations, with a
 * nested Services group for the keys inside each entry of a location's services. The values are
 * the literal field names, so each must match the response exactly, letter case included.
 */
package com.norlelor.asset.retailapp.providers.locations;

/**
 * This class holds the JSON keys of the location responses.
 */
class Json {
	static final class Locations {
		
		/**
		 * Keys of the three object groups a response can carry: created, updated and deleted
		 * objects.
		 */
		public static final String CREATED_OBJECTS = "createdObjects";
		public static final String UPDATED_OBJECTS = "updatedObjects";
		public static final String DELETED_OBJECTS = "deletedObjects";
		
		/**
		 * Per-object keys; several constant names differ from their values, such as STORE_NUM for
		 * "store", MANAGER_NUM for "manager" and FEED_BACK for "feedBackUrl".
		 */
		public static final String TIME_STAMP = "timeStamp";
		public static final String ADDRESS1 = "streetAddress1";
		public static final String ADDRESS2 = "streetAddress2";
		public static final String POSTAL_CODE = "postalCode";		
		public static final String CITY = "city";
		public static final String AREA = "area";
		public static final String COUNTRY = "country";
		public static final String PHONE = "phone";
		public static final String EMAIL = "email";
		public static final String OPENINGEXP = "openingExceptions";
		public static final String DATE = "date";
		public static final String CLOSED = "closed";
		public static final String OPENINGTIMES = "openingTimes";
		public static final String DAY = "day";
		public static final String OPEN = "open";
		public static final String CLOSE ="close";
		public static final String PHONE_NUMS ="phoneNumbers";
		public static final String NAME = "name";
		public static final String STORE_NUM ="store";
		public static final String MANAGER_NUM = "manager";
		public static final String FEED_BACK = "feedBackUrl";
		public static final String WEB ="web"; 
		public static final String DESCRIPTION ="description";
		public static final String CREATE_TIMESTAMP ="createTimestamp";
		public static final String UPDATE_TIMESTAMP = "updateTimestamp";
		public static final String COORDINATE = "coordinates";
		public static final String LOCATION = "location";
		public static final String FB_APPLICATION_URL = "facebookAppUrl";
		public static final String MAP_IMAGE = "mapImage";
		public static final String FB_BROWSER_URL = "facebookBrowserUrl";
		public static final String IMAGE = "image";
		/**
		 * Carries a leading underscore, unlike the plain "id" key of a service entry.
		 */
		public static final String _ID = "_id";
		public static final String SERVICES = "services";
		public static final String OBJECTS = "objects";
		

		/**
		 * Keys inside each service entry; NAME has the same value as the outer NAME but belongs to
		 * this group.
		 */
		public static final class Services {
			public static final String ID = "id";
			public static final String NAME = "name";
			public static final String DESC = "desc";
			public static final String IMAGE_URL = "imageUrl";
		}
	}

}
