/*
 * Counts app sessions and reports them to a statistics web service as a JSON POST, as a singleton
 * that re-arms a Timer every session interval. The interval, the time of the last attempt and the
 * number of sessions still to send are kept in the CHARGING_SAVE preferences. This lets a later
 * call, or a new process, resume the schedule. setContext and setServerAddress must come before
 * startSessionTracking, which reads both. Each timer run calls startSessionTracking again on the
 * timer thread.
 */
package com.norlelor.statistics.module;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This class implements the whole Statistics module functionalities for Android.
 *
 */

public class Statistics implements IStatistics {
	
	/**
	 * Timeouts in milliseconds: 5 s to connect and 8 s to wait for data.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int SOCKET_TIMEOUT = 8000;
	private static final String CHARGING_SAVE = "CHARGING_SAVE";
	private static final String TIME_STAMP = "TIME_STAMP";
	private static final String LAST_SESSION = "LAST_SESSION";
	private static final String SESSION_COUNTER = "SESSION_COUNTER";
	
	private String mServerAddress;
	/**
	 * Compared against "NONE" and "BASIC_ACCESS"; any other value sends no credentials.
	 */
	private String mAuthenticationMode = "NONE";
	private String mUserName = "";
	private String mPassword = "";	
	private String mUserAgent;
	private int mCid;
	private String mUdid;
	/**
	 * HTTP status of the last POST, or 0 when execute threw.
	 */
	private int mErrorCode; 
	/**
	 * Session interval in seconds, kept until the server supplies another.
	 */
	private int mSessionTime = 1800;
	/**
	 * How many session events go into the next POST.
	 */
	private int mNumberOfSessions = 1;
	private Context mContext;
	private JSONParser mJSONParser;	
	private HttpParams mHttpParameters;	
	private Timer mTimer = new Timer();
	/**
	 * When false, an expired interval sends nothing and only adjusts the stored counter.
	 */
	private boolean mIsForeground = true;
	
	private static Statistics instance;

	private Statistics() {
		mHttpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(mHttpParameters,CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(mHttpParameters, SOCKET_TIMEOUT);
		mJSONParser = new JSONParser();
	}

	public static Statistics getInstance() {
		if (instance == null) {
			instance = new Statistics();
		} 
		return instance;
	}
	
	/**
	 * It sets the Context for the Statistics module
	 * @param c
	 */
	public void setContext(Context c) {
		mContext = c;
	}

	/**
	 * It invokes the Statistics Web Service and returns the response as a String in
	 * case of success otherwise null.
	 * @return 
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	private String invokeWebService(String url) throws IOException, ClientProtocolException {		
		String response = null;		
		// A new client is made per call, sharing the timeout settings.
		HttpClient httpClient = new DefaultHttpClient(mHttpParameters);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("content-type","application/json");

		if (!mAuthenticationMode.equals("NONE")) {
			if (mAuthenticationMode.equals("BASIC_ACCESS")) {
				((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(
					new AuthScope(null, AuthScope.ANY_PORT),new UsernamePasswordCredentials(mUserName, mPassword));
			}
		}
		
		httpPost.setHeader("User-Agent", mUserAgent);			
		httpPost.setHeader("udid", mUdid);			
		httpPost.setHeader("cid", Integer.toString(mCid));
			
		JSONArray data_array = new JSONArray();
		JSONObject data_json = new JSONObject();
		JSONObject param = new JSONObject();
		
		try {			
			// One event per counted session, so a counter of 3 sends three "session" events.
			for (int i = 0; i < mNumberOfSessions; i++) {
				JSONObject data = new JSONObject();
				data.put("timeStamp", "" + System.currentTimeMillis());
				data.put("eventName", "session");
				data.put("eventData", "1");
				data_array.put(data);	
			}	
			
			data_json.put("data", data_array);
			// The body is {"statistics":{"data":[{timeStamp, eventName, eventData}, ...]}}.
			param.put("statistics", data_json);			
		} catch (JSONException e) {			
			e.printStackTrace();
		}		
		
		StringEntity se = new StringEntity(param.toString());		
		httpPost.setEntity(se);		
		HttpResponse httpResponse;
		try {
			// ClientProtocolException extends IOException, so protocol errors also end here as a
			// null result. An IOException while reading the body below still reaches the caller.
			httpResponse = httpClient.execute(httpPost);
		} catch (IOException e) {
			// No network: no answer, which the callers count as an unsent session.
			e.printStackTrace();
			mErrorCode = 0;
			return null;
		}
		int resCode = httpResponse.getStatusLine().getStatusCode();
		// The body is read only for a 200 response; otherwise null is returned, which the parser
		// turns into 0.
		if (HttpStatus.SC_OK == resCode) {				
			response = EntityUtils.toString(httpResponse.getEntity());
		}	
		
		mErrorCode = resCode;
		
		return response;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setAuthenticationMode(java.lang.String)
	 */
	@Override
	public void setAuthenticationMode(String mode) {
		mAuthenticationMode = mode;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setCID(int)
	 */
	@Override
	public void setCID(int cid) {
		mCid = cid;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setDefaultSessionTime(int)
	 */
	@Override
	public void setDefaultSessionTime(int sessionTime) {
		mSessionTime = sessionTime;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setPassword(java.lang.String)
	 */
	@Override
	public void setPassword(String password) {
		mPassword = password;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setServerAddress(java.lang.String)
	 */
	@Override
	public void setServerAddress(String address) {
		// Appends the fixed service path to the given base address.
		mServerAddress = address + "/statistics-mobile-services/secure/sendStatistics";
	}
		
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setUDID(java.lang.String)
	 */
	@Override
	public void setUDID(String udid) {
		mUdid = udid;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setUserAgentInformation(java.lang.String)
	 */
	@Override
	public void setUserAgentInformation(String info) {
		mUserAgent = info;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#setUsername(java.lang.String)
	 */
	@Override
	public void setUsername(String username) {
		mUserName = username;
	}
	
	/* (non-Javadoc)
	 * @see com.norlelor.statistics.module.IStatistics#startSessionTracking()
	 */
	@Override
	public void startSessionTracking() throws ClientProtocolException, IOException {
				
		// Cancels any pending run so that only one schedule is alive after this call.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		
		int session_time = getSessionTime();
		// A stored interval of 0 is the preference default, meaning no earlier run was recorded.
		if (session_time == 0) {
			// timer is not running
			// it means, we must start statistics timer
			String rawData = invokeWebService(mServerAddress);	
			int newTime = mJSONParser.parseSessionTime(rawData);
			
			if (newTime == 0) {
				// Web service is not available
				// we must count the unsent session as well
				mNumberOfSessions = 2;
			} else {
				// Web service is available
				// we must reset sessions counter and we must update the session interval 
				mNumberOfSessions = 1;
				mSessionTime = newTime;
			}
							
			// All three values are stored before scheduling, so the next call can resume from
			// them.
			saveSessionTime(mSessionTime);
			Long curTime = System.currentTimeMillis();
			saveTimestamp(curTime);
			saveSessionCounter(mNumberOfSessions);
			
			mTimer.schedule(new TimerTask() {
				
		    	@Override
				public void run() {
		    		try {
		    			startSessionTracking();
		    		} catch (ClientProtocolException cpe) {		    			
		    			cpe.printStackTrace();
		    		} catch (IOException ioe) {		    			
						ioe.printStackTrace();
					}
				}
			}, mSessionTime * 1000);
		} else {			
			mSessionTime = session_time;
			Long curTime = getTimestamp();
			// Seconds since the last attempt. Example: with an interval of 1800 and an attempt 600
			// s ago, the remaining 1200 s are scheduled.
			float interval =  ((System.currentTimeMillis() - curTime)/ 1000.0f);
			
			// An interval of 0 or less, or one that reached the limit, falls through to the
			// expired branch.
			if ((interval > 0.0f) && (interval < session_time)) {
				// Timer is running but we must finish it.
				mTimer.schedule(new TimerTask() {
					
			    	@Override
					public void run() {
			    		try {
			    			startSessionTracking();
			    		} catch (ClientProtocolException cpe) {
			    			
			    			cpe.printStackTrace();
			    		} catch (IOException ioe) {
			    			
							ioe.printStackTrace();
						}
					}
				}, (long) ((session_time - interval) * 1000.0f));	
			} else {
				// Timer is not running
				// We must continue in timer functionality
				if (mIsForeground) {
					int sessionCounter = getSessionCounter();

					// The stored counter decides how many events this POST carries.
					mNumberOfSessions = sessionCounter;
					
					String rawData = invokeWebService(mServerAddress);
					int newTime = mJSONParser.parseSessionTime(rawData);
					
					// Success here depends on the status code, not on the parsed time. Example: a
					// counter of 3 with a failed POST stores 4.
					if (mErrorCode == HttpStatus.SC_OK) {
						// Web Service is running
						// we must reset the counter and update the session interval time
						sessionCounter = 1;
						// A 200 response without sessionTime keeps the interval.
						if (newTime != 0) {
							mSessionTime = newTime;
						}
						saveSessionTime(mSessionTime);
					} else {
						// Web Service is not running
						// we must increase the counter
						sessionCounter++;
					}
					
					curTime = System.currentTimeMillis();
					saveTimestamp(curTime);					
					saveSessionCounter(sessionCounter);
					
					// Schedules a full interval from now, because the timestamp was just reset.
					mTimer.schedule(new TimerTask() {
						
				    	@Override
						public void run() {
				    		try {			    				
				    			startSessionTracking();
				    		} catch (ClientProtocolException cpe) {
				    			
				    			cpe.printStackTrace();
				    		} catch (IOException ioe) {
				    			
								ioe.printStackTrace();
							}
						}
					}, (mSessionTime * 1000));
				} else {					
					// In the background no POST is made and nothing is rescheduled. A counter of 1
					// stays 1, while one above 1 grows by one, for example 2 becomes 3.
					int tempNumberOfSessions = getSessionCounter();
					if (tempNumberOfSessions != 1) {
						if (tempNumberOfSessions > 1) {
							tempNumberOfSessions++;
							saveSessionCounter(tempNumberOfSessions);
						}
					}					
				}				
			} 
		}		
	}
	
	private void saveTimestamp(Long time) {
		// Every preference uses the private CHARGING_SAVE file, and commit writes it
		// synchronously.
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putLong(TIME_STAMP, time);		
		editor.commit();
	}
	
	private Long getTimestamp() {
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		// Returns 0 when no timestamp has been stored yet.
		return settings.getLong(TIME_STAMP, 0);
	}
	
	private void saveSessionTime(int time) {		
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putInt(LAST_SESSION, time);		
		editor.commit();
	}
	
	private int getSessionTime() {
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		// Returns 0 when nothing is stored, which triggers the first-run branch.
		return settings.getInt(LAST_SESSION, 0);
	}
	
	private void saveSessionCounter(int counter) {		
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putInt(SESSION_COUNTER, counter);		
		editor.commit();
	}
	
	private int getSessionCounter() {
		SharedPreferences settings = mContext.getSharedPreferences(CHARGING_SAVE, Context.MODE_PRIVATE);
		// Defaults to 1, a single pending session.
		return settings.getInt(SESSION_COUNTER, 1);
	}
	
	public boolean getForegroundFlag() {
		return mIsForeground;
	}
	
	/**
	 * Read only when the stored interval has already expired.
	 */
	public void setForegroundFlag(boolean flag) {
		mIsForeground = flag;
	}
}
