/*
 * Wraps one private SharedPreferences file that holds the library's registration, server and alert
 * settings. The base constructor opens the file, and subclasses supply loadPreferences and
 * isBasicDataValid. Every setter writes synchronously with commit. A null value removes the key,
 * so a later getter returns its default. Silent-mode times are packed as minutes since midnight,
 * and a flag records whether properties were already loaded.
 */
package com.norlelor.ms.notification;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Introduce getters and setters for the preferences related to the library.
 * It provides methods for storing specific shared preference values.
 */
public abstract class Preferences {
	
	/**
	 * Every key below lives in this one file, so clear() wipes all of them together.
	 */
	private static final String SETTINGS = "NotificationPrefs";
	
	public static final String APP_TOKEN = "app-token";
	
	/*package*/ static final String SERVICE_URL = "service-url";
	/*package*/ static final String PLATFORM = "platform";
	/*package*/ static final String PLATFORM_DEFAULT_VALUE = "android";
	/*package*/ static final String PLATFORM_VERSION = "platform-version";
	/*package*/ static final String LIBRARY_VERSION = "library-version";
	/*package*/ static final String DEVICE_EXTRA_INFO = "extra-info";
	/*package*/ static final String SILENT_TIME = "quiet-time";
	/*package*/ static final String APP_DEV_ID = "app-dev-id";
	/*package*/ static final String DEV_DESC = "device-description";
	/*package*/ static final String TIME_ZONE = "time-zone";
	/*package*/ static final String SSL_CERTIFICATE = "ssl-cert";
	/*package*/ static final String SERVER_GUID = "guid";
	/*package*/ static final String DEVICE_MANUFACTURER = "device-manufacturer";
	/*package*/ static final String DEVICE_NAME = "device-name";
	/*package*/ static final String ENVIRONMENT = "environment";
	/*package*/ static final String ENVIRONMENT_PRODUCTION = "production";
	/*package*/ static final String ENVIRONMENT_SANDBOX = "sandbox";

	public static final String CERTIFICATE_PASSWORD = "certificate-pass";
	public static final String USER_ID = "user-id";
	public static final String APP_ID = "app-id";
	public static final String SENDER_ID = "sender-id";
	public static final String REGISTER_CUSTOM_DATA = "custom-data";
	public static final String PHONE_NUMBER = "phone-number";
	public static final String EMAIL_ADDRESS = "email";


	
	/*package*/ static final String VERSION = "2.1.1";

	/**
	 * Set once by the constructor; subclasses read and write through it directly.
	 */
	protected SharedPreferences prefs;

	/**
	 * Loads the library properties.
	 */
	protected abstract void loadPreferences();

    /**
     * Checks the validity of the necessary (e.g. common) data.
     * @return true if valid, false otherwise
     */
    protected abstract boolean isBasicDataValid();

	/**
	 * Parent instantiation sets the prefs field
	 * @param context
	 */
	Preferences(final Context context) {
		// MODE_PRIVATE limits the file to the calling application.
		prefs = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
	}	
	
	public String getAppToken() {
		return prefs.getString(APP_TOKEN, null);
	}

	public void setAppToken(String appToken) {
		// Writes directly rather than through putString. A null token is still removed, since
		// SharedPreferences treats putString with null as a remove.
		prefs.edit().putString(APP_TOKEN, appToken).commit();
	}

    /**
     * Set the notification hub environment.
     *
     * @param value - environment
     */
    public void setEnvironment(final String value) {
        prefs.edit().putString(ENVIRONMENT, value).commit();
    }

    public String getEnvironment() {
        return prefs.getString(Preferences.ENVIRONMENT, null);
    }

    /**
	 * Gets the service url.
	 * @return the service url
	 */
	public String getServiceURL() {
		return prefs.getString(SERVICE_URL, null);
	}

	/**
	 * Gets the certificate password.
	 * @return the certificate password
	 */
	public String getCertificatePassword() {
		return prefs.getString(CERTIFICATE_PASSWORD, null);
	}

    public void setCertificatePassword(String certificatePassword) {
        prefs.edit().putString(CERTIFICATE_PASSWORD, certificatePassword).commit();
    }

	/**
	 * Return the application identifier.
	 * @return application id
	 */
	public String getAppId() {
		return prefs.getString(APP_ID, null);
	}

	public void setAppId(final String value) {
		prefs.edit().putString(APP_ID, value).commit();
	}

	/**
	 * Return the user id.
	 * @return user id
	 */
	public String getUserId() {
        return prefs.getString(USER_ID, null);
	}

	public void setUserId(final String value) {
        putString(USER_ID, value);
    }

    /**
     * Parses the text as a JSON object before storing it. Invalid text is rethrown with the
     * parser's message embedded, and null or an empty object "{}" removes the key instead. When
     * valid, the caller's original string is stored, not a reformatted one.
     */
    public void setCustomData(final String jsonObjects) throws JSONException {
		if (jsonObjects == null) {
			prefs.edit().remove(REGISTER_CUSTOM_DATA).commit();
		} else {
			JSONObject json;
			try {
				json = new JSONObject(jsonObjects);
			} catch (JSONException e) {
				throw new JSONException("Invalid custom data format.{"
						+ e.getMessage() + "}");
			}
			if (json.length() == 0) {
				prefs.edit().remove(REGISTER_CUSTOM_DATA).commit();
			} else {
				putString(REGISTER_CUSTOM_DATA, jsonObjects);
			}
		}
	}

	public void setCustomData(final JSONObject json) throws JSONException {
        // Stores json.toString(), so the saved text is the JSONObject's own serialization rather
        // than any caller formatting.
        if (json == null || json.length() == 0) {
            prefs.edit().remove(REGISTER_CUSTOM_DATA).commit();
        } else {
            putString(REGISTER_CUSTOM_DATA, json.toString());
        }
	}

	public String getCustomData() {
		return prefs.getString(REGISTER_CUSTOM_DATA, null);
	}


	public void setPhoneNumber(final String value) {
		putString(PHONE_NUMBER, value);
	}

	public String getPhoneNumber() {
		return prefs.getString(PHONE_NUMBER, null);
	}

    public String getEmailAddress() {
        return prefs.getString(EMAIL_ADDRESS, null);
    }

	public void setEmailAddress(final String value) {
		putString(EMAIL_ADDRESS, value);
	}

	/*package*/ void setAppDevId(final String value) {
		putString(APP_DEV_ID, value);
	}

	public String getAppDevId() {
		return prefs.getString(APP_DEV_ID, null);
	}
	
	/*package*/ void setGuid(final String value) {
		putString(SERVER_GUID, value);
	}
	
	public String getGuid() {
		return prefs.getString(SERVER_GUID, null);
	}
	
	/*package*/ void setSslCertificatePath(final String value) {
		putString(SSL_CERTIFICATE, value);	
	}
	
	private String getSslCertificatePath() {
		return prefs.getString(SSL_CERTIFICATE, null);	
	}
	
	/*package*/ void putString(final String key, final String value) {
		if (value == null) {
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, value).commit();			
		}
	}
	
	/*package*/ void putInt(final String key, final int value) {
		prefs.edit().putInt(key, value).commit();
	}
	
	/**
	 * Returns the stored string for the given key, or null if none is stored.
	 * For known values the specific setters / getters can be used.
	 */
	public String getString(final String key) {
		return prefs.getString(key, null);
	}

	public void setSenderId(final String value) {
		putString(SENDER_ID, value);
	}

	public String getSenderId() {
		return getString(SENDER_ID);
	}   
	
	/**
	 * The key is the literal constant name, unlike the hyphenated keys above; the two time keys
	 * are shared with any other code using "start" and "end" in this file.
	 */
	private final static String SILENT_MODE_ENABLED = "SILENT_MODE_ENABLED";
	final static String SILENT_MODE_FROM = "start";
    final static String SILENT_MODE_TO = "end";
	
	public void setSilentModeEnabled(boolean enabled) {
		prefs.edit().putBoolean(SILENT_MODE_ENABLED, enabled).commit();
	}
	
	public boolean getSilentModeEnabled(boolean def) {
		return prefs.getBoolean(SILENT_MODE_ENABLED, def);
	}
	
	public void setSilentTimeFrom(int hourOfADay, int minute) {
		setTime(SILENT_MODE_FROM, hourOfADay, minute);
    }
	
	public int[] getSilentTimeFrom() {
		return getTime(SILENT_MODE_FROM);
    }
    
	public void setSilentTimeTo(int hourOfADay, int minute) {
		setTime(SILENT_MODE_TO, hourOfADay, minute);
    }
	
	public int[] getSilentTimeTo() {
		return getTime(SILENT_MODE_TO);
    }
	
	// stored as minutes since midnight; out-of-range values are ignored
	private void setTime(String key, int hourOfADay, int minute) {
		// Accepts only hours 0-23 and minutes 0-59; anything else is silently ignored and the
		// previous value stays. Example: 22:30 stores 22 * 60 + 30 = 1350.
		if (hourOfADay >= 0 && hourOfADay <= 23 && 
		    minute >= 0 && minute <= 59) {
			int time = hourOfADay * 60 + minute;
			putInt(key, time);
		}
	}
	
	private int[] getTime(String key) {
		// An unset key reads as 0, which decodes to midnight {0, 0}. Example: 1350 gives {1350 /
		// 60, 1350 % 60} = {22, 30}.
		int time = prefs.getInt(key, 0);
		int[] arr = {time / 60, time % 60};
		return arr;
	}
	
	// audio
	
	final static String SOUND_ENABLED = "SOUND_ENABLED";
	final static String SOUND_URI = "SOUND_URI";
	
	public void setSoundEnabled(boolean enabled) {		
		prefs.edit().putBoolean(SOUND_ENABLED, enabled).commit();
	}
	
	public boolean getSoundEnabled() {
		// The sound, image, vibration and LED flags all default to false when never set.
		return prefs.getBoolean(SOUND_ENABLED, false);
	}
	
	public void setSoundUri(String uri) {		
		putString(SOUND_URI, uri);
	}
	
	/**
	 * Returns the caller's default when no URI is stored, including after setSoundUri(null)
	 * removed it.
	 */
	public String getSoundUri(String def) {
		return prefs.getString(SOUND_URI, def);
	}
	
	// image
	
	final static String IMAGE_ENABLED = "IMAGE_ENABLED";
	final static String IMAGE_URI = "IMAGE_URI";
	
	public void setImageEnabled(boolean enabled) {		
		prefs.edit().putBoolean(IMAGE_ENABLED, enabled).commit();
	}
	
	public boolean getImageEnabled() { 
		return prefs.getBoolean(IMAGE_ENABLED, false);
	}
	
	public void setImageUri(String uri) {		
		putString(IMAGE_URI, uri);
	}
	
	public String getImageUri(String def) {
		return prefs.getString(IMAGE_URI, def);
	}
	
	// vibra
	
	final static String VIBRA_ENABLED = "VIBRA_ENABLED";
	
	public void setVibraEnabled(boolean enabled) {		
		prefs.edit().putBoolean(VIBRA_ENABLED, enabled).commit();
	}
	
	public boolean getVibraEnabled() {
		return prefs.getBoolean(VIBRA_ENABLED, false);
	}
	
	// LED
	
	final static String LED_ENABLED = "LED_ENABLED";
	
	public void setLedEnabled(boolean enabled) {
		prefs.edit().putBoolean(LED_ENABLED, enabled).commit();
	}
	
	public boolean getLedEnabled() {
		return prefs.getBoolean(LED_ENABLED, false);
	}

	/**
	 * These generic accessors share the file with the named settings, so a caller key equal to one
	 * of the constants above reads or overwrites that setting.
	 */
	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}
	
	/**
	 * A fully qualified key, so it is unlikely to collide with keys that callers pass to
	 * setBoolean or getBoolean.
	 */
	final static String PROPERTIES_PREVIOUSLY_LOADED = "com.norlelor.ms.notification.PROPERTIES_PREVIOUSLY_LOADED";
	boolean arePropertiesLoaded() {
		return prefs.getBoolean(PROPERTIES_PREVIOUSLY_LOADED, false);		
	}
	
	void setPropertiesLoaded() {
		// Only clear(), or a direct setBoolean on this key, sets it back to false.
		prefs.edit().putBoolean(PROPERTIES_PREVIOUSLY_LOADED, true).commit();
	}
	
	void clear() {
		prefs.edit().clear().commit();
	}

	/**
	 * Reports presence only; a key removed through putString(key, null) gives false.
	 */
	boolean contains(String key) {
		return prefs.contains(key);
	}
}
