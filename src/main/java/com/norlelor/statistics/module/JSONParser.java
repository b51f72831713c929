package com.norlelor.statistics.module;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * This is the JSON parser, it parses the return JSON response.
 * 
 */

public class JSONParser {
	
	private static final String SESSION_TIME = "sessionTime";

	/**
	 * This method parses the JSON response and returns a session interval time.
	 * @param jsonResponse
	 * @return 
	 */
	public int parseSessionTime(String jsonResponse){		
		// Returns 0 for null input, malformed JSON or a missing key. Callers treat 0 as meaning
		// the service gave no interval.
		int time = 0;
		if (jsonResponse == null) {
			return time;
		}
		
		try {		      
			JSONObject mainObject = new JSONObject(jsonResponse);			
			if (mainObject.has(SESSION_TIME)) {
				time = mainObject.getInt(SESSION_TIME);
			}			
		} catch (JSONException e) {				
			e.printStackTrace();
		}	
			
		return time;
	}
}
