package com.norlelor.asset.advertising.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.norlelor.asset.advertising.shard.AdConfig;
import com.norlelor.asset.advertising.shard.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class provides method for download banners,make http request, check if
 * network is available, convert input stream to byte array.
 */
public class HttpRestClient {

	/**
	 * TCP connection timeout.
	 */
	public static final int CONNECTION_TIMEOUT = 20000;

	/**
	 * Response code on success.
	 */
	public static final int STATUS_CODE_SUCCESS = 200;

	/**
	 * Log tag.
	 */
	private static final String LOG_TAG = "HttpRestClient";

	/**
	 * Check if network is available or not.
	 * 
	 * @param context
	 *            the context
	 * @return true if network is available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// True as soon as any network reports CONNECTED; its type is not checked.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Downloads the banner bitmap from the given URL.
	 * 
	 * @param bitmapUrl
	 *            the banner URL
	 * @return the bitmap image
	 */
	public static final Bitmap getBannerBitmap(String bitmapUrl) {
		// With one argument, credentials are scoped to the banner URL's own host.
		return getBannerBitmap(bitmapUrl, bitmapUrl);
	}

	/**
	 * Downloads the banner bitmap from the given URL, authenticating only
	 * against the host of the given authentication URL.
	 * 
	 * @param bitmapUrl
	 *            the banner URL
	 * @param authUri
	 *            the URL of the host the credentials belong to
	 * @return the bitmap image
	 */
	public static final Bitmap getBannerBitmap(String bitmapUrl, String authUri) {
		Bitmap bannerBitmap;
		InputStream bitmapStream = HttpRestClient
				.httpGetInputStream(bitmapUrl, authUri);
		// The stream may be null when the request failed; decodeStream then yields null, as it
		// does for undecodable data.
		bannerBitmap = BitmapFactory.decodeStream(bitmapStream);
		if (bitmapStream != null) {
			try {
				bitmapStream.close();
			} catch (IOException e) {
				LogUtil.e(LOG_TAG, "getBannerBitmap IOException " + e.toString());
			}
		}
		LogUtil.d(LOG_TAG, "getBannerBitmap from web ");
		return bannerBitmap;
	}

	/**
	 * Http get input stream.
	 * 
	 * @param uri
	 *            the request URL
	 * @return the input stream
	 */
	public static InputStream httpGetInputStream(String uri) {
		return httpGetInputStream(uri, uri);
	}

	/**
	 * Sets the credentials on the client, scoped to the host and port of the
	 * given URL.
	 * 
	 * @param httpClient
	 *            the http client
	 * @param authUri
	 *            the URL of the host the credentials belong to
	 */
	private static void setCredentials(HttpClient httpClient, String authUri) {
		if (authUri == null) {
			return;
		}
		Uri parsed = Uri.parse(authUri);
		String host = parsed.getHost();
		// A URL without a host, such as a relative path, gets no credentials.
		if (host == null) {
			return;
		}
		((AbstractHttpClient) httpClient).getCredentialsProvider()
				.setCredentials(
						new AuthScope(host, parsed.getPort()),
						new UsernamePasswordCredentials(
								AdConfig.AD_USERNAME, AdConfig.AD_PSW));
	}

	/**
	 * Http get input stream.
	 * 
	 * @param uri
	 *            the request URL
	 * @param authUri
	 *            the URL of the host the credentials belong to
	 * @return the input stream
	 */
	private static InputStream httpGetInputStream(String uri, String authUri) {
		InputStream webContentStream = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams,
					CONNECTION_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParams);

			setCredentials(httpClient, authUri);
			HttpGet httpGet = new HttpGet(uri);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			StatusLine status = httpResponse.getStatusLine();
			if (status.getStatusCode() == STATUS_CODE_SUCCESS) {
				HttpEntity entity = httpResponse.getEntity();
				// The entity is buffered in memory, so the stream stays readable after the client
				// is done with the connection.
				webContentStream = new BufferedHttpEntity(entity).getContent();
			} else
				LogUtil.e(LOG_TAG, "httpGetInputStream Error,"
						+ "http response error status = " + status);
			httpClient.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			LogUtil.e(LOG_TAG, "httpGetInputStream ClientProtocolException "
					+ e.toString());
		} catch (IOException e) {
			LogUtil.e(LOG_TAG, "httpGetInputStream IOException " + e.toString());
		}
		return webContentStream;
	}

	/**
	 * Post statistics report.
	 * 
	 * @param statisticsReport
	 *            the client statistics report
	 * @param statisticsUri
	 *            the statistics report URL
	 * @return true, if successful
	 */
	public static boolean httpPostReport(String statisticsReport,
			String statisticsUri) {
		HttpResponse httpResponse = null;
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,
				CONNECTION_TIMEOUT);
		HttpClient httpClient = new DefaultHttpClient(httpParams);

		setCredentials(httpClient, statisticsUri);
		HttpPost httpPost = new HttpPost(statisticsUri);
		httpPost.setHeader("Content-Type", "application/json");
		StringEntity stringEntity = null;
		try {
			// If encoding fails the entity stays null and the post is sent without a body.
			stringEntity = new StringEntity(statisticsReport, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			LogUtil.e(LOG_TAG,
					"httpPost UnsupportedCharsetException e=" + e.toString());
		}
		httpPost.setEntity(stringEntity);
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e) {
			LogUtil.e(LOG_TAG,
					"httpPost ClientProtocolException e=" + e.toString());
		} catch (IOException e) {
			LogUtil.e(LOG_TAG, "httpPost IOException e=" + e.toString());
		}
		httpClient.getConnectionManager().shutdown();
		if (httpResponse != null) {
			StatusLine status = httpResponse.getStatusLine();
			if (status.getStatusCode() == STATUS_CODE_SUCCESS) {
				return true;
			} else
				LogUtil.e(LOG_TAG, "httpPost Error,http post error status = "
						+ status);
		}
		return false;
	}

	/**
	 * Convert InputStream to String.
	 * 
	 * @param is
	 *            the request InputStream
	 * @return the string
	 */
	public static String inputStreamToString(InputStream is) {
		String s;
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		try {
			// Line breaks are dropped, so "a\nb" becomes "ab"; on IOException the text read so far
			// is returned.
			s = r.readLine();
			while (s != null) {
				sb.append(s);
				s = r.readLine();
			}
		} catch (IOException e) {
			LogUtil.e(LOG_TAG, "IsToString IOException " + e.toString());
		}
		return sb.toString();
	}

	/**
	 * Convert InputStream to byte array.
	 * 
	 * @param inputStream
	 *            the request InputStream
	 * @return the byte[]
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static byte[] inputStreamToByteArray(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		// Reads in 20 KiB chunks, 1024 * 20 = 20480 bytes, until end of stream; the stream is left
		// open for the caller.
		int bufferSize = 1024 * 20;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
}
