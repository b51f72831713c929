/*
 * Parses the server's channel list JSON into SubscriptionChannel objects. Each element of the
 * "subscription-channels" array wraps a "subscription-channel" object holding an id and a
 * "localized-data" array, with a "subscribed" flag beside it. Name and description come from the
 * localized entry whose language matches the device, otherwise from the first entry with a usable
 * locale, which stringToLocale parses. An element that fails to parse is logged and dropped, so
 * the result can be shorter than the array.
 */
package com.norlelor.ms.notification;

import com.norlelor.ms.notification.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the server's channel list JSON into SubscriptionChannel objects, picking text for the
 * device language.
 */
public class ChannelsJsonParser {

    /**
     * Function to parse json raw string into a list of subscription channels.
     * @param jsonString raw json content received from the server
     * @return list of parsed subscription channels
     * @throws JSONException if raw content format is not valid.
     */
    public static ArrayList<SubscriptionChannel> parseResponse(String jsonString) throws JSONException{
        // Malformed top-level JSON throws JSONException to the caller, unlike errors inside single
        // elements, which are caught below.
        JSONObject jsonObj = new JSONObject(jsonString);
        JSONArray channelArray = jsonObj.optJSONArray("subscription-channels");

        final int contentLength = channelArray.length();
        final ArrayList<SubscriptionChannel> channels = new ArrayList<SubscriptionChannel>(contentLength);

        // Only the language part is compared, so a device locale "de_AT" matches data tagged "de"
        // or "de_DE".
        Locale systemLocale = Locale.getDefault();

        for (int i = 0; i < contentLength; i++) {
            // Any exception listed below skips only this element; the loop continues with the next
            // one.
            try {
                final JSONObject jo = channelArray.getJSONObject(i);
                final JSONObject channelJSONObject = jo.getJSONObject("subscription-channel");

                // optInt yields 0 when the id is missing.
                int id = channelJSONObject.optInt("id");

                String name = null;
                String description = null;

                JSONArray dataArray = channelJSONObject.getJSONArray("localized-data");

                // the first valid entry is used unless one matching the device language is found
                boolean defaultDataSet = false;

                for(int index = 0;index < dataArray.length();++index){
                    JSONObject jsonChannelData = dataArray.getJSONObject(index);
                    String locale = jsonChannelData.optString("locale");
                    Locale dataLocale = stringToLocale(locale);
                    // Entries whose locale is not a two- or five-character code take no part,
                    // either as the default or as a match.
                    if (dataLocale == null) continue;

                    boolean correctLocaleDetected =
                            dataLocale.getLanguage().compareToIgnoreCase(systemLocale.getLanguage()) == 0;

                    // Example: entries "en" then "de" on a German device: "en" is taken as the
                    // default, then "de" overwrites it and ends the loop; on a French device "en"
                    // stays.
                    if(correctLocaleDetected || !defaultDataSet) {
                        name = jsonChannelData.optString("name");
                        description = jsonChannelData.optString("description");
                        defaultDataSet = true;

                        if(correctLocaleDetected) break;
                    }
                }

                // The flag is read from the outer element, not from the channel object; a missing
                // flag gives false.
                boolean isSubscribed = jo.optBoolean("subscribed");

                // If no localized entry had a usable locale, name and description are still null
                // here; a NullPointerException from construction is logged and the channel
                // dropped.
                try {
                    final SubscriptionChannel subscriptionChannel = new SubscriptionChannel(id,
                            name, description, isSubscribed);

                    channels.add(subscriptionChannel);
                } catch (final NullPointerException e) {
                    Logger.e("Error in subsribction channel data.", e);
                }
            } catch (final NumberFormatException nfe) {
                Logger.e("Expiration date number format incorrect", nfe);
            } catch (final JSONException jsone) {
                Logger.e("Error while parsing message internal json data");
            } catch (final IllegalArgumentException iae) {
                Logger.e("Error while creating message object.", iae);
            }

        }

        return channels;
    }

    /**
     * Accepts "xx" or "xx_YY": "en" gives Locale("en") and "en_US" gives Locale("en", "US");
     * anything else yields null.
     */
    public static Locale stringToLocale(String s) {
        if(s == null) return null;
        // The length check rejects most malformed codes before splitting; a five-character string
        // without an underscore stays one element and is used as a language code.
        if(s.length() != 2 && s.length() != 5) return null;

        String[] elements = s.split("_");
        Locale ret = null;

        if(elements == null) return null;

        if(elements.length == 1 && elements[0] != null){
            ret = new Locale(elements[0]);
        }else if(elements.length == 2 && elements[0] != null && elements[1] != null){
            ret = new Locale(elements[0], elements[1]);
        }

        return ret;
    }
}
