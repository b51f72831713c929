/*
 * Runs two kinds of background requests delivered as intents: syncing store locations from a REST
 * server into a content provider, and recomputing the distance from a given position to every
 * stored location. For a sync, intent extras first configure the shared Communication object and
 * the data validity period. The last update timestamp from LocationsProvider then decides whether
 * to fetch. The server's created, updated and deleted arrays are written through the
 * ContentResolver, the new timestamp is stored, and a SYNC_DONE broadcast reports the outcome. For
 * distances, the last requested position is kept in a static Location so that a repeated identical
 * position is skipped.
 */
package com.norlelor.asset.retailapp.providers.locations;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;

import com.norlelor.communication.module.Communication;
import com.norlelor.communication.module.Global;
import com.norlelor.communication.module.ICommunication;
import com.norlelor.communication.module.Response;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsService extends IntentService {

	private static final String TAG = "LocationsService";
	/**
	 * Code that sURIMatcher returns for "<package>.locationsprovider/locations"; any other URI
	 * matches NO_MATCH and makes onHandleIntent throw IllegalArgumentException.
	 */
	private static final int LOCATIONS = 1;
	
	/**
	 * Start mark written by markTime and read by logUsedTime, so each logged duration is measured
	 * from the most recent markTime call.
	 */
	private long mTimeElapsed;
		
	/**
	 * Static, so it outlives a single service instance: settings applied by earlier intents
	 * (server address, credentials, CID) stay in effect when a later intent omits those extras.
	 */
	private static Communication mCommunication = null;	
	
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Milliseconds; 0 forces a sync on every request. Static, so a period set by one intent
     * applies to later intents that carry no "validity_period" extra.
     */
    private static long mDataValidityPeriod = 0;
    
    /**
     * Starts at latitude 0 and longitude 0, which are also the defaults read from the intent, so a
     * first calculate request at exactly 0,0 is treated as unchanged.
     */
    private static Location mLocation = new Location("");
    
	public LocationsService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Provider for Location information
		sURIMatcher.addURI(getPackageName() + ".locationsprovider", 
					"locations", LOCATIONS);
		
		// initialize communication needed for HTTP REST communication
		if(mCommunication == null) {
			mCommunication = new Communication();			
		}
		// Reapplied on every onCreate, even when the static instance already existed.
		mCommunication.setAuthenticationMode(ICommunication.AuthenticationMode.BASIC);
		mCommunication.setUDID(Global.getUdid(this));
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {		
		Log.d(TAG, "Action: " + intent.getAction() + " on " + intent.getData());

		final String action = intent.getAction();

		if (action.equals(Intent.ACTION_SYNC)) {

			boolean sync_ok = false;
			
			// -1 is the "not supplied" value; the CID already set on mCommunication is kept.
			int cid = intent.getIntExtra("cid", -1);
			if (cid != -1) {
				mCommunication.setCID(cid);
			}
			
			String address = intent.getStringExtra("address");
			if (address != null) {
				// The supplied address is extended with the service base path before it is stored
				// as the server address.
				mCommunication.setServerAddress(address + "/location-mobile-services/secure/");
			}
			
			String app_name = intent.getStringExtra("app_name");
			if (app_name != null) {				
				mCommunication.setUserAgentInformation(Global.getUserAgent(this, app_name));
			}
			
			String username = intent.getStringExtra("username");
			String password = intent.getStringExtra("password");

			// Credentials are replaced only when both parts are present; a lone username or
			// password is ignored.
			if (username != null && password != null) {
				mCommunication.setCredentials(username, password);				
			}		
			
			// set data validity period
			int validity_period = intent.getIntExtra("validity_period", -1);
			if (validity_period != -1) {
				// The extra is in seconds, so 300 becomes 300000 ms.
				mDataValidityPeriod = 1000L * validity_period;
			}
			
			// check if data is still valid
			boolean sync_now = intent
					.getBooleanExtra("sync_now", false);

			// A string of epoch milliseconds; "0" means no sync has completed yet.
			String updateTimestamp = LocationsProvider.getUpdated(getContentResolver(),
					getPackageName());
			
			if (updateTimestamp.equals("0") || mDataValidityPeriod == 0) {
				sync_now = true;
			}

			Time updated = new Time();
			// Parsed as milliseconds; a non-numeric stored value would throw NumberFormatException
			// here.
			updated.set(Long.valueOf(updateTimestamp));

			Time now = new Time();
			now.setToNow();				
			
			// Example: updated 1,000,000, period 300,000, now 1,400,000 gives 1,300,000 <
			// 1,400,000, so a sync runs. When sync_now was already forced, the else branch still
			// logs.
			if (updated.toMillis(false) + mDataValidityPeriod < now.toMillis(false)) {
				sync_now = true;
			} else {
				Log.d(TAG, "data already valid");
			}
			
			Uri uri = intent.getData();
			
			int uriType = sURIMatcher.match(uri);
			switch (uriType) {
	
			case LOCATIONS:				
				if (sync_now) {					
					sync_ok = syncLocations(updateTimestamp);
				}
				// tell that the sync has ended
				Intent result = new Intent(Locations.SyncService.SYNC_DONE);
				result.putExtra("result", sync_ok);
				sendBroadcast(result);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown or Invalid URI "
						+ uri);
			}			
		} else if (action.equals(Locations.DistanceService.ACTION_CALCULATE)) {
			
			double latitude = intent.getDoubleExtra("latitude", 0);
			double longitude = intent.getDoubleExtra("longitude", 0);

			// Exact double comparison: any change in either coordinate triggers a recalculation.
			// mLocation is updated before the URI is checked, so an invalid URI still records the
			// new position.
			if (latitude != mLocation.getLatitude() || longitude != mLocation.getLongitude()) {				
				mLocation.setLatitude(latitude);
				mLocation.setLongitude(longitude);
				
				Uri uri = intent.getData();

				int uriType = sURIMatcher.match(uri);
				
				switch (uriType) {				
				case LOCATIONS:
					updateLocationsDistance(mLocation);
					break;
																			
				default:
					throw new IllegalArgumentException("Unknown or Invalid URI "
							+ uri);
				}
			} else {
				Log.d(TAG, "location hasn't been changed");			
			}			
		}	
	}

	/**
	 * Requests the changes since updateTimestamp and applies them. Returns true only when a 200
	 * response was parsed and all four keys were present.
	 */
	protected boolean syncLocations(String updateTimestamp) {
				
		Log.d(TAG, "synchronizing locations ...");
		
		markTime();
		
		boolean sync_ok = false;

		String urlPath = "location_updates?timestamp=" + updateTimestamp;
		Response response = mCommunication.get(urlPath);
		
		JSONArray createdObjects = null;
		JSONArray updatedObjects = null;
		JSONArray deletedObjects = null;
		String timeStamp = null;			

		// Only a 200 response with content is applied; a 200 response with null content matches
		// neither branch and returns false silently.
		if (response != null && response.content != null && response.status == HttpStatus.SC_OK) {
			
			try {
								
				JSONObject jsonObject = new JSONObject(response.toString());
				logUsedTime("json parsed: ");
							
				// Each getJSONArray throws if its key is missing. Arrays read before the failure
				// stay set and are still applied below: if "deletedObjects" is missing, created
				// and updated rows are written, but nothing is deleted and no timestamp is saved.
				createdObjects = jsonObject.getJSONArray("createdObjects");
				updatedObjects = jsonObject.getJSONArray("updatedObjects");
				deletedObjects = jsonObject.getJSONArray("deletedObjects");
				timeStamp = jsonObject.getString("timeStamp");		
				
				sync_ok = true;
								
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				// Returns false at once, before any rows are written or the timestamp changes.
				return sync_ok;
			}
									
			if (createdObjects != null) {
				createLocations(createdObjects);
			}
			if (updatedObjects != null) {
				updateLocations(updatedObjects);
			}
			// On the first sync, where the timestamp is "0", deletions are not applied.
			if (!updateTimestamp.equals("0") && (deletedObjects != null)) {
				deleteLocations(deletedObjects);
			}
			
			// Stored only after the writes, so if parsing stopped earlier the old timestamp
			// remains and the next sync asks for the same range again.
			if (timeStamp != null) {
				LocationsProvider.setUpdated(getContentResolver(), getPackageName(), timeStamp);
			}		
		} else if (response != null && response.status != 200){
			Log.d(TAG, "error: " + response.error + " " + response.status);
		}

		logUsedTime("done: ");			

		return sync_ok;
	}

	/**
	 * Collects all rows first, then writes them with one bulkInsert per table. A location whose
	 * fields fail to parse is dropped entirely. A service failing to parse keeps its location and
	 * the services before it but drops the rest.
	 */
	protected void createLocations(JSONArray locations) {

		String authority = getPackageName();
		ContentResolver cr = getContentResolver();
		ArrayList<ContentValues> locationValues = new ArrayList<ContentValues>();
		ArrayList<ContentValues> serviceValues = new ArrayList<ContentValues>();

		try {
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = (JSONObject) locations.get(i);

				try {

					// add location
					ContentValues cv = locationToContentValues(location);
					locationValues.add(cv);

					// add services
					if (location.has("services")) {
						JSONArray jsonServices = location
								.getJSONArray("services");

						for (int ii = 0; ii < jsonServices.length(); ii++) {
							JSONObject service = (JSONObject) jsonServices
									.get(ii);
							cv = serviceToContentValues(
									location.getString("_id"), service);
							serviceValues.add(cv);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (locationValues.size() != 0) {
			Log.d(TAG, "insert new locations");			
			cr.bulkInsert(
					Locations.getContentUri(authority),
					locationValues.toArray(new ContentValues[locationValues
							.size()]));
			
			// Services are inserted only when at least one location row was collected.
			if (serviceValues.size() != 0) {
				cr.bulkInsert(
						Locations.Services.getContentUri(authority),
						serviceValues.toArray(new ContentValues[serviceValues
								.size()]));
			}
		}		

	}

	/**
	 * Upserts each location: updates the row by _id and inserts it when no row matched. Its
	 * services are then replaced wholesale by deleting every service with that location_id and
	 * inserting the new list.
	 */
	protected void updateLocations(JSONArray locations) {
		
		String authority = getPackageName();
		ContentResolver cr = getContentResolver();

		try {
			for (int i = 0; i < locations.length(); i++) {
				JSONObject location = (JSONObject) locations.get(i);

				try {

					// update location
					ContentValues cv = locationToContentValues(location);

					String id = location.getString("_id");
					Log.d(TAG, "update new location " + id);
					
					int rowUpdated = cr.update(Locations.getContentUri(authority),
							cv, "_id=?",
							new String[] { id });
					
					// Zero rows means the id is not stored locally, for example when it was
					// created on the server but missed by the client.
					if (rowUpdated == 0) {
						cr.insert(Locations.getContentUri(authority), cv);
					}

					// delete old services
					cr.delete(Locations.Services.getContentUri(authority),
							"location_id=?",
							new String[] { id });

					// add new services
					if (location.has("services")) {
						JSONArray jsonServices = location
								.getJSONArray("services");

						for (int ii = 0; ii < jsonServices.length(); ii++) {
							JSONObject service = (JSONObject) jsonServices
									.get(ii);
							ContentValues serviceValues = serviceToContentValues(id,
									service);

							cr.insert(Locations.Services.getContentUri(authority),
									serviceValues);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only each object's "_id" is read; an object without it is logged and skipped.
	 */
	protected void deleteLocations(JSONArray locations) {
		
		String authority = getPackageName();
		ContentResolver cr = getContentResolver();

		try {
			for (int i = 0; i < locations.length(); i++) {
				JSONObject object = (JSONObject) locations.get(i);

				try {

					String id = object.getString("_id");
					Log.d(TAG, "delete location: " + id);

					cr.delete(
							Locations.getContentUri(authority),
							"_id=?", new String[] { id });

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Computes, in metres via Location.distanceTo, the distance from fromLocation to each stored
	 * location. Hands the provider rows holding only _id and distance through bulkInsert on the
	 * locations URI.
	 */
	protected void updateLocationsDistance(Location fromLocation) {			
		Log.d(TAG, "updating distances ...");
		
		markTime();
				
		String authority = getPackageName();
		ContentResolver cr = getContentResolver();

		// update  distances to each location
		ArrayList<ContentValues> locationValues = new ArrayList<ContentValues>();
		String[] projection = new String[] {
			"_id", 
			"latitude", 
			"longitude" 
		};
		Cursor cursor = cr
				.query(Locations.getContentUri(authority),
						projection, null, null, null);

		if (cursor != null) { 
			// On an empty cursor isAfterLast is true after moveToFirst, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				
				ContentValues cv = new ContentValues();
				
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				
				Location toLocation = new Location("");
				toLocation.setLatitude(latitude);
				toLocation.setLongitude(longitude);
											
				float distance = fromLocation.distanceTo(toLocation);
				
				cv.put("_id", id);
				cv.put("distance", distance);
				
				locationValues.add(cv);
				
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		// Runs even when the query returned null, passing an empty array.
		cr.bulkInsert(
				Locations.getContentUri(authority),
				locationValues.toArray(new ContentValues[locationValues
						.size()]));
				
		logUsedTime("done: ");				
	}
	
    /**
     * Required keys throw JSONException when absent, which makes the callers skip that location.
     * Phone numbers, street2 and the Facebook URLs are written only when present.
     */
    protected ContentValues locationToContentValues(JSONObject location) throws JSONException {
       
        ContentValues cv = new ContentValues();
		
        cv.put("_id", location.getString("_id"));	

		cv.put("feedback_url", location.getString("feedBackUrl"));

		JSONObject phoneNumber = location.getJSONObject("phoneNumbers");	
		if (phoneNumber.has("manager")) {
			cv.put("manager_number", phoneNumber.getString("manager"));
		}
		if (phoneNumber.has("store")) {
			cv.put("location_number", phoneNumber.getString("store"));
		}		
		
		cv.put("country", location.getString("country"));

		cv.put("area", location.getString("area"));

		cv.put("city", location.getString("city"));
		
		cv.put("street1", location.getString("streetAddress1"));

		if (location.has("streetAddress2")) {
			cv.put("street2", location.getString("streetAddress2"));
		}
		
		cv.put("postal_code", location.getString("postalCode"));

		cv.put("website", location.getString("web"));

		cv.put("email", location.getString("email"));
		
		JSONArray coordinates  = location.getJSONObject("location").getJSONArray("coordinates");						
		
		// coordinates are stored as [longitude, latitude]
		cv.put("longitude", coordinates.getDouble(0));
		cv.put("latitude", coordinates.getDouble(1));
		 
		cv.put("timestamp", location.getString("updateTimestamp"));
		
		cv.put("name", location.getString("name"));

		cv.put("description", location.getString("description"));
		
		cv.put("image_url", location.getString("image"));

		cv.put("map_image_url", location.getString("mapImage"));
		
		// entries separated by ';', fields by ','
		String str_times = "";
		JSONArray openingTimes = location.getJSONArray("openingTimes");
		if (openingTimes != null) {
			for (int m = 0; m < openingTimes.length(); m++) {
				
				JSONObject ot = (JSONObject) openingTimes.get(m);
				
				if (m != 0) {
					str_times += ";";
				}
				
				// Example: [{day:"Mon",open:"09:00",close:"17:00"},{day:"Sun",closed:true}]
				// becomes "Mon,09:00,17:00;Sun". Closed days keep only the day.
				if (ot.getBoolean("closed")) {
					str_times += ot.getString("day");
				} else {
					str_times += ot.getString("day") + "," + ot.getString("open") + "," + ot.getString("close");					
				}			
			}			
		}		
		cv.put("opening_times", str_times);		
			
		// Same format as opening_times, keyed by "date" instead of "day".
		String str_exps = "";
		JSONArray openingExps = location.getJSONArray("openingExceptions");
		if (openingExps != null) {
			for (int m = 0; m < openingExps.length(); m++) {
				
				JSONObject ot = (JSONObject) openingExps.get(m);
				
				if (m != 0) {
					str_exps += ";";
				}
				
				if (ot.getBoolean("closed")) {
					str_exps += ot.getString("date");
				} else {
					str_exps += ot.getString("date") + "," + ot.getString("open") + "," + ot.getString("close");					
				}			
			}			
		}
		cv.put("opening_exps", str_exps);
		
		if (location.has("facebookAppUrl")) {
			cv.put("facebookAppUrl", location.getString("facebookAppUrl"));	
		}
		if (location.has("facebookBrowserUrl")) {
			cv.put("facebookBrowserUrl", location.getString("facebookBrowserUrl"));	
		}		
		
		return cv;	
	}
	
    /**
     * Maps one service and links it to its parent through location_id. updateLocations uses this
     * column to delete a location's old services.
     */
    protected ContentValues serviceToContentValues(String locationId, JSONObject service) throws JSONException {	
		
        ContentValues cv = new ContentValues();
        
		cv.put("_id", service.getString("id"));

		cv.put("name", service.getString("name"));
		
		cv.put("description", service.getString("desc"));

		cv.put("image_url", service.getString("imageUrl"));
		
		cv.put("location_id", locationId);
		
		return cv;
	}	
    
	private void markTime() {
		mTimeElapsed = SystemClock.elapsedRealtime();
	}

	/**
	 * Logs the label followed by the milliseconds since markTime, for example "done: 412".
	 */
	private void logUsedTime(String log) {
		long timeElapsed = SystemClock.elapsedRealtime();
		Log.d(TAG, log + (timeElapsed-mTimeElapsed));
	}	

}
