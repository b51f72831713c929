/*
 * Holds the outcome of one server call as a status code plus a response body. CONNECTION_ERROR
 * (-1) marks failures that produced no HTTP response. Callers can parse the body as JSON or turn
 * any non-200 result into a NotificationReceiver.Error carrying this object's text.
 */
package com.norlelor.ms.notification;

import org.json.JSONException;
import org.json.JSONObject;

class ResponsePackage {

    public static final int CONNECTION_ERROR = -1;

    static ResponsePackage createConnectionErrorResponsePackage(Exception exception) {
        // The exception's toString becomes the response string, so it appears in toString and in
        // any error message built from it.
        return new ResponsePackage(exception.toString(), CONNECTION_ERROR);
    }

    private int responseCode;
    private String responseString;

    ResponsePackage(final String responseString, final int responseCode) {
        this.responseString = responseString;
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseString() {
        return responseString;
    }


    public JSONObject getResponseStringAsJSON() {
        JSONObject jsonObject = null;
        try {
            // A null body, or one that is not a JSON object, yields null because the parse
            // exception is swallowed.
            jsonObject = responseString != null ? new JSONObject(responseString) : null;
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public NotificationReceiver.Error createErrorMessage(String errorType) {
        NotificationReceiver.Error error = null;
        // Only 200 counts as success; any other code, including other 2xx values such as 201 or
        // 204, produces an error.
        if (getResponseCode() != 200) {
            if (getResponseCode() == CONNECTION_ERROR) {
                error = new NotificationReceiver.Error(errorType, "CONNECTION_ERROR", toString());
            } else {
                error = new NotificationReceiver.Error(errorType, "GENERAL_ERROR", toString());
            }
        }
        return error;
    }

    @Override
    public String toString() {
        // Example: code 404 with body "x" gives "response code : 404, response message: x"; with a
        // null body only the code part appears.
        return "response code : " + getResponseCode() + (getResponseString() != null ? (", response message: " + getResponseString() ) : "");
    }

}
