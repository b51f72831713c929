/*
 * Talks to the profiling web services. getProfiles fetches the profile tree through the shared
 * Communication client and falls back to a locally cached copy when the reply status is not 200. A
 * successful reply also supplies a cid, which is kept. postStatistics sends selection changes as
 * JSON through a separate Apache HttpClient, reusing the user name, password and UDID that
 * setupCommunication last loaded. Both calls use the one instance from getInstance, so the cid
 * saved by a fetch is the one posted later. Posting before any successful fetch sends the initial
 * empty cid.
 */
package com.norlelor.asset.retailapp.profiling;

import android.content.Context;

import com.norlelor.asset.advertising.shard.LogUtil;
import com.norlelor.asset.retailapp.R;
import com.norlelor.asset.retailapp.ServerConfig;
import com.norlelor.asset.retailapp.ui.BaseActivity;
import com.norlelor.communication.module.Communication;
import com.norlelor.communication.module.Global;
import com.norlelor.communication.module.ICommunication;
import com.norlelor.communication.module.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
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

public class Operations {
    private static String LOG_TAG = "Operations";

    /**
     * In milliseconds, so 20 seconds. It applies only to opening the statistics POST connection.
     */
    public static final int CONNECTION_TIMEOUT = 20 * 1000;

    /* Paths to the web services */
    private static final String SERVER_PATH = "/profiling-mobile-services/profiling/profiles";
    private static final String SERVER_PATH_POST = "/profiling-mobile-services/profiling/poststatistics";

    /* Replies from the server */
    private static final int STATUS_CODE_SUCCESS = 200;

    /**
     * Static, so one Communication client is shared and reconfigured by every setupCommunication
     * call.
     */
    private static Communication mCommunication = null;
    /**
     * Holds the cid from the last successful profiles reply and is sent with the next statistics
     * report.
     */
    private String cid = "";

    private String userName = "";
    private String password;
    /* UDID of the current device running the application */
    private String mUdid = "";

    /* Used to keep a single version of the Operations class */
    private static Operations instance = null;

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so cid and
     * credentials persist from a fetch to a later post.
     */
    public static Operations getInstance() {
        if (instance == null) {
            instance = new Operations();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Must run before each request. It points the shared client at BASE_URL plus path and reloads
     * the credentials and UDID that httpPostReport also reads. The cfg_cid resource must hold an
     * integer, or Integer.valueOf throws NumberFormatException.
     */
    protected void setupCommunication(Context context, String path) {
        if (mCommunication == null) {
            mCommunication = new Communication();
        }

        mCommunication.setAuthenticationMode(ICommunication.AuthenticationMode.BASIC);
        mUdid = Global.getUdid(context);
        mCommunication.setUDID(mUdid);

        final String applicationName = context.getString(R.string.app_name);
        // This local shadows the cid field. The resource value configures the client, while the
        // server cid kept in the field is left untouched.
        final int cid = Integer.valueOf(context.getString(R.string.cfg_cid));
        final String address = BaseActivity.BASE_URL + path;
        userName = ServerConfig.getUsername(context.getString(R.string.cfg_username));
        password = ServerConfig.getPassword(context.getString(R.string.cfg_password));

        mCommunication.setCID(cid);
        mCommunication.setServerAddress(address);
        mCommunication.setUserAgentInformation(Global
                .getUserAgent(context, applicationName));
        mCommunication.setCredentials(userName, password);

    }

    /**
     * Returns the server tree on a 200 reply, otherwise the tree parsed from the cache, or an
     * empty root with no children when nothing is cached.
     */
    public Profiles getProfiles(Context context) {
        setupCommunication(context, SERVER_PATH);

        ProfilesCache profilesCache = new ProfilesCache(context);
        final Response response;
        Profiles parentProfile = new Profiles();

        // try load from servers
        response = mCommunication.get("");

        /* Checks that it went successfully */
        if (response.status == STATUS_CODE_SUCCESS) {
            parentProfile = JsonParser.parseProfiles(response.toString());
            cid = JsonParser.parseCid(response.toString()); // request cid for
                                                           // next time post
            // save cache for offline mode
            if (parentProfile.getChildrenProfiles().size() > 0) {
                profilesCache.saveProfilesToCache(response.toString());
            }

        } else {
            // load from cache
            String src = profilesCache.loadProfilesFromCache();
            if (src != null) {
                parentProfile = JsonParser.parseProfiles(src);
            }
        }

        return parentProfile;
    }

    /**
     * Configures the shared client for the post path, but the request itself goes through
     * httpPostReport with the URL built here. Its true or false result is not returned to the
     * caller.
     */
    public void postStatistics(Context context, ArrayList<String> add,
            ArrayList<String> addParent, ArrayList<String> remove,
            ArrayList<String> removeParent) {
        setupCommunication(context, SERVER_PATH_POST);

        String reportJson = JsonReport.create(cid, add, addParent, remove,
                removeParent);
        String url = BaseActivity.BASE_URL + SERVER_PATH_POST;

        httpPostReport(reportJson, url);
    }

    /**
     * Returns true only for a 200 response. Failures to connect or send are logged and give false.
     * A new client is built on each call, carrying basic credentials that match any host and port,
     * and the UDID goes in a "udid" header.
     */
    private boolean httpPostReport(String resource, String uri) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters,
                CONNECTION_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);

        /* Includes the credentials for authentication */
        ((AbstractHttpClient) httpClient)
                .getCredentialsProvider()
                .setCredentials(
                        new AuthScope(null, -1), new UsernamePasswordCredentials(
                                userName, password));

        HttpPost httppost = new HttpPost(uri);
        httppost.setHeader("Content-Type", "application/json");
        httppost.setHeader("udid", mUdid);

        StringEntity reqEntity = null;
        try {
            reqEntity = new StringEntity(resource);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(LOG_TAG, "httpPost UnsupportedEncodingException e=" + e.toString());

        }

        httppost.setEntity(reqEntity);
        HttpResponse response = null;

        try {
            response = httpClient.execute(httppost);
        } catch (ClientProtocolException e) {
            LogUtil.e(LOG_TAG, "httpPost ClientProtocolException e=" + e.toString());
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "httpPost IOException e=" + e.toString());
        }
        // The status line stays readable once this one-off client has released its connections.
        httpClient.getConnectionManager().shutdown();

        // response stays null when execute threw.
        if (response != null) {
            StatusLine status = response.getStatusLine();
            if (status.getStatusCode() == STATUS_CODE_SUCCESS) {
                return true;
            } else {
                LogUtil.e(LOG_TAG, "httpPost Error,http post error status = " + status);
            }
        }
        return false;
    }
}
