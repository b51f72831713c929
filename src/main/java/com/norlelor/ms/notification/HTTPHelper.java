/*
 * Sends the notification service's REST requests over HTTP. Each service operation builds its full
 * URL from the "service-url" preference plus a path from URLRESTBuilder and hands it to one of the
 * five HttpMethods implementations. GET with a response body and both POST variants use the Apache
 * HttpClient with timeouts, while GET with status code only and DELETE use HttpURLConnection. Each
 * request sends Basic authorization built from the app id and token. Exceptions are not thrown to
 * callers but turned into a connection-error ResponsePackage.
 */
package com.norlelor.ms.notification;

import android.util.Base64;

import com.norlelor.ms.notification.util.Logger;
import com.norlelor.ms.notification.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Http helper class which implements {@link ServerRequestHandler} to handle different REST notification management services;
 */
public class HTTPHelper implements ServerRequestHandler, HttpMethods {

    private static final String RESPONSE_ENCODING_UTF8 = "UTF-8";

    /**
     * Timeout in milliseconds, here 20 seconds, used for both connecting and waiting for data.
     */
    private static final int CONNECTION_TIMEOUT = 20 * 1000;

    private final URLRESTBuilder urlBuilder;

    private final Preferences preferences;

    /**
     * Used only for POST requests, in doWritePostResponse.
     */
    private final String CONTENT_TYPE = "application/json";

    public HTTPHelper(final URLRESTBuilder builder, final Preferences preferences) {
        urlBuilder = builder;
        this.preferences = preferences;
    }

    private String getServerUrl() {
        // The base URL is read from the preferences on each request, so a changed value applies to
        // the next call.
        return preferences.getString("service-url");
    }

    @Override
    public ResponsePackage register(final JSONObject regData) {
        // Registration posts the JSON and returns the server's body; update below posts the same
        // way but keeps only the status code.
        final String postUrl = getServerUrl() + urlBuilder.getRegisterUrl();
        return postWithResponse(postUrl, regData.toString());
    }

    @Override
    public ResponsePackage unregister() {
        final String getUrl = getServerUrl() + urlBuilder.getUnregistrationUrl();
        // Unregistration is a GET whose result carries only the status code.
        return getWithCode(getUrl);
    }

    @Override
    public ResponsePackage update(final JSONObject updateData) {
        final String postUrl = getServerUrl() + urlBuilder.getUpdateUrl();
        return postWithCode(postUrl, updateData.toString());
    }

    @Override
    public ResponsePackage getNotifications() {
        final String getUrl = getServerUrl() + urlBuilder.getMessageFetchUrl();
        return getWithResponse(getUrl);
    }

    @Override
    public ResponsePackage sendAck(final String notificationId) {
        final String getUrl = getServerUrl() + urlBuilder.getAcknowledgeUrl(notificationId);
        return getWithCode(getUrl);
    }

    @Override
    public ResponsePackage setChannelSubscription(final int channelId, final boolean subscribe) {
        final String partialUrl = urlBuilder.channelUpdateDeleteUrl(channelId);
        final String url = getServerUrl() + partialUrl;
        // Subscribing posts an empty body and unsubscribing sends DELETE, both to the same channel
        // URL.
        return subscribe ? postWithCode(url, "") : deleteWithCode(url);
    }

    @Override
    public ResponsePackage getChannels() {
        final String getUrl = getServerUrl() + urlBuilder.getChannelsGetUrl();

        return getWithResponse(getUrl);
    }

    @Override
    public ResponsePackage getWithResponse(final String url) {
        InputStream content = null;

        try {
            final HttpGet httpGet = new HttpGet(url);

            final HttpClient client = new DefaultHttpClient();

            // Basic credentials are "appId:appToken", Base64-encoded with no line breaks.
            String token = preferences.getAppId() + ':' + preferences.getAppToken();
            httpGet.setHeader("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));

            HttpParams httpParams = client.getParams();
            // A stalled server ends the request after the timeout instead of blocking the thread.
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);

            final HttpResponse response = client.execute(httpGet);

            final int statusCode = response.getStatusLine().getStatusCode();
            // The body is read only for status 200; any other status, for example 404, gives a
            // package with a null body and that code, and a 200 without an entity also gives a
            // null body.
            return statusCode == HttpURLConnection.HTTP_OK ? new ResponsePackage(
                    (content = response.getEntity() != null ? response.getEntity().getContent() : null) != null ? Utils
                            .readString(content, RESPONSE_ENCODING_UTF8) : null, statusCode) : new ResponsePackage(
                    null, statusCode);
        } catch (Exception e) {
            // Any exception, including one while reading the body, becomes a connection-error
            // package.
            return ResponsePackage.createConnectionErrorResponsePackage(e);
        } finally {
            // The stream is assigned only when a body was read, so it is closed only in that case.
            if (content != null) {
                try {
                    content.close();
                } catch (final IOException ioe) {
                    Logger.w("IOE while closing InputStream", ioe);
                }

            }
        }
    }

    @Override
    public ResponsePackage postWithResponse(final String url, final String obj) {
        try {
            // Credentials, timeouts and content type are applied inside doWritePostResponse.
            final HttpResponse postResponse = doWritePostResponse(url, obj);

            final int statusCode = postResponse.getStatusLine().getStatusCode();
            InputStream content = null;
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try {
                    // On status 200 the entity is read directly; an exception here is caught at
                    // the outer level and becomes a connection-error package.
                    return new ResponsePackage(Utils.readString(
                            (content = postResponse.getEntity().getContent()), RESPONSE_ENCODING_UTF8), statusCode);
                } finally {
                    if (content != null) {
                        try {
                            content.close();
                        } catch (final IOException ioe) {
                            Logger.w("IO exception while closing InputStream", ioe);
                        }
                    }
                }
            }
            return new ResponsePackage(null, statusCode);
        } catch (final Exception e) {
            return ResponsePackage.createConnectionErrorResponsePackage(e);
        }
    }

    @Override
    public ResponsePackage getWithCode(final String url) {
        try {
            final URL getUrl = new URL(url);
            final HttpURLConnection con = (HttpURLConnection) getUrl.openConnection();
            final String token = preferences.getAppId() + ':' + preferences.getAppToken();
            con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
            int code = 0;
            try {

                // getResponseCode sends the request with the default GET method and waits for the
                // reply; disconnecting in finally releases the connection even when this call
                // throws.
                code = con.getResponseCode();
            } finally {
                con.disconnect();

            }
            return new ResponsePackage(null, code);
        } catch (Exception e) {
            return ResponsePackage.createConnectionErrorResponsePackage(e);
        }
    }

    @Override
    public ResponsePackage postWithCode(final String url, final String postData) {
        try {
            final HttpResponse postResponse = doWritePostResponse(url, postData);
            return new ResponsePackage(null, postResponse.getStatusLine().getStatusCode());
        } catch (Exception e) {
            return ResponsePackage.createConnectionErrorResponsePackage(e);
        }
    }

    @Override
    public ResponsePackage deleteWithCode(final String url) {

        try {
            final URL deleteUrl = new URL(url);
            final HttpURLConnection con = (HttpURLConnection) deleteUrl.openConnection();

            final String token = preferences.getAppId() + ':' + preferences.getAppToken();
            con.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));

            // The method is set before connect, and only the status code is returned.
            con.setRequestMethod("DELETE");
            con.connect();
            return new ResponsePackage(null, con.getResponseCode());
        } catch (Exception e) {
            return ResponsePackage.createConnectionErrorResponsePackage(e);
        }
    }

    /**
     * Builds and executes one POST with timeouts, optional body, Basic authorization and JSON
     * content type, and returns the raw response for the callers to read; IO and protocol errors
     * reach the callers, which convert them.
     */
    private HttpResponse doWritePostResponse(final String postUrl, final String objStr) throws ClientProtocolException,
            IOException {
        InputStream content = null;
        try {
            final HttpPost httppost = new HttpPost(postUrl);
            final HttpClient httpClient = new DefaultHttpClient();
            final HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);

            // Add your data
            if (objStr != null) {
                // The body is sent as UTF-8; the JSON content type header is set separately below.
                StringEntity se = new StringEntity(objStr, RESPONSE_ENCODING_UTF8);
                httppost.setEntity(se);
            }

            // The application credentials are added only when preferences are present.
            if (preferences != null) {
                String token = preferences.getAppId() + ':' + preferences.getAppToken();
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP));
            }

            // credentials embedded in the URL take precedence over the application credentials
            URL url = new URL(postUrl);
            // When the URL carries user info, for example "a:b" before the host, that string is
            // encoded and setHeader replaces the application header with it.
            String userInfo = url.getUserInfo();
            if ((userInfo != null) && (userInfo.length() > 0)) {
                httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(userInfo.getBytes(), Base64.NO_WRAP));
            }

            // The content type is set on every POST, including the empty-body channel
            // subscription.
            httppost.setHeader("Content-type", CONTENT_TYPE);

            return httpClient.execute(httppost);
        } finally {
            if (content != null) {
                try {
                    content.close();
                } catch (final IOException ioe) {
                    Logger.w("IOE while closing InputStream", ioe);
                }

            }
        }

    }

}
