/*
 * Sends the library's server requests over HTTPS with a client certificate and an app-id/token
 * Basic authorization header. Each endpoint method joins the server URL, read once from the
 * "service-url" preference, with a path from the URL builder, then hands off to one of five
 * transport helpers. The helpers share one SSL socket factory, built once in the constructor from
 * a PKCS12 resource and a password taken from preferences. Failures are not thrown to callers;
 * they come back as a connection-error ResponsePackage.
 */
package com.norlelor.ms.notification;

import android.util.Base64;

import com.norlelor.ms.notification.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpsHelper implements ServerRequestHandler, HttpMethods {
	
	
	/**
	 * Sent as the Content-Type header on both POST helpers only.
	 */
	private final String CONTENT_TYPE = "application/json";
	/**
	 * A relative resource name, so getResourceAsStream looks it up in this class's package
	 * directory.
	 */
	private final String CERT_FILE_NAME = "client_lib.p12";	
	private final URLRESTBuilder urlBuilder;
	/**
	 * The platform default verifier, captured once and set on every connection.
	 */
	private final HostnameVerifier hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	private final Preferences preferences;
	/**
	 * Non-null once the constructor returns, because construction fails without it.
	 */
	private SSLSocketFactory sslSocket;
	/**
	 * Read once in the constructor, so a later change to the "service-url" preference is not seen
	 * by this instance.
	 */
	private String serverUrl;
	
	/**
	 * Preferences must be assigned before getFactory runs, because the factory needs the
	 * certificate password. A null factory aborts construction.
	 */
	public HttpsHelper(URLRESTBuilder builder, Preferences preferences) throws Exception{
		urlBuilder = builder;
		this.preferences = preferences;
		sslSocket = getFactory();
		if(sslSocket == null) throw new Exception("Ssl factor not available");
		serverUrl = preferences.getString("service-url");
	}
	
	private String getServerUrl() {
		return serverUrl;
	}
	public boolean factoryAvailable() {
		return sslSocket != null;
	}
	/**
	 * The helper already catches its own errors; this outer catch also covers failures before the
	 * request, such as a null regData.
	 */
	public ResponsePackage register(JSONObject regData) {
		ResponsePackage resp;
		try {
			resp = postWithResponse(getServerUrl() + urlBuilder.getRegisterUrl(), regData.toString());
		} catch (Exception e) {
			resp = ResponsePackage.createConnectionErrorResponsePackage(e);
		}
		return resp;
	}
	public ResponsePackage unregister() {
		// Only the status code is kept; any response body is ignored.
		return getWithCode(getServerUrl() + urlBuilder.getUnregistrationUrl());
	}
	public ResponsePackage update(JSONObject updateData) {
		return postWithCode(getServerUrl() + urlBuilder.getUpdateUrl(), updateData.toString());
	}
	public ResponsePackage getNotifications() {
		Logger.d(getServerUrl() + urlBuilder.getMessageFetchUrl());
		return getWithResponse(getServerUrl() + urlBuilder.getMessageFetchUrl());
	}
	public ResponsePackage sendAck(String notificationId) {
		return getWithCode(getServerUrl() + urlBuilder.getAcknowledgeUrl(notificationId));
	}
	/**
	 * Both cases use the same URL: true sends a POST with an empty body to subscribe, false sends
	 * a DELETE.
	 */
	public ResponsePackage setChannelSubscription(int id, boolean subscribed) {
		String url = getServerUrl() + urlBuilder.channelUpdateDeleteUrl(id);
		return subscribed ? postWithCode(url, "") : deleteWithCode(url);
	}
	public ResponsePackage getChannels() {
		ResponsePackage resp;
		try {
			String url = getServerUrl() + urlBuilder.getChannelsGetUrl();
			Logger.d(url);
			resp = getWithResponse(url);
		}catch (Exception e1) {
			e1.printStackTrace();
			resp = ResponsePackage.createConnectionErrorResponsePackage(e1);
		}
		return resp;
	}

	/**
	 * A plain GET, since no request method is set. Body lines are joined without separators, so
	 * lines "a" and "b" become "ab". For a 4xx or 5xx status, getInputStream throws, and the
	 * caller gets a connection-error package rather than the status code.
	 */
	public ResponsePackage getWithResponse(String address){
		HttpsURLConnection conn;
		try {
			URL url = new URL(address);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(hostVerifier);
			String auth = preferences.getAppId() + ":" + preferences.getAppToken();
			// The credentials are Base64-encoded with no line breaks.
			conn.setRequestProperty("Authorization", "basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			conn.setSSLSocketFactory(sslSocket);
			// Reading the code is what sends the request.
			int responseCode = conn.getResponseCode();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return new ResponsePackage(sb.toString() , responseCode);
		} catch (Exception e) {	
			return ResponsePackage.createConnectionErrorResponsePackage(e);
		}
	}
	
	/**
	 * The body is written as bytes in the platform default charset. The response body is only read
	 * for status 200.
	 */
	public ResponsePackage postWithResponse(String address, String data){
		HttpsURLConnection conn;
		DataOutputStream dos = null; 
		try{
			URL url = new URL(address);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE);
			conn.setHostnameVerifier(hostVerifier);
			String auth = preferences.getAppId() + ":" + preferences.getAppToken();
			conn.setRequestProperty("authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			// set the socket factory
			conn.setSSLSocketFactory(sslSocket);
			// send the json object
			conn.getOutputStream().write(data.getBytes());
			int responseCode = conn.getResponseCode();
			// Any other status, for example 201, yields a package with a null body and that code.
			if(conn.getResponseCode() != 200) return new ResponsePackage(null, responseCode);
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return new ResponsePackage(sb.toString(), responseCode);
		}catch(Exception e){
			return ResponsePackage.createConnectionErrorResponsePackage(e);
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException ignored) {}
		}
	}
	
	/**
	 * Like postWithResponse, but the response body is never read.
	 */
	public ResponsePackage postWithCode(String address, String data) {
		HttpsURLConnection conn;
		try{
			URL url = new URL(address);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE);
			String auth = preferences.getAppId() + ":" + preferences.getAppToken();
			conn.setRequestProperty("Authorization", "basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			conn.setHostnameVerifier(hostVerifier);	
			conn.setSSLSocketFactory(sslSocket);
			conn.getOutputStream().write(data.getBytes());
			return new ResponsePackage(null, conn.getResponseCode());
		} catch (Exception e) {
			return ResponsePackage.createConnectionErrorResponsePackage(e);
		}
	}
	
	public ResponsePackage deleteWithCode(String address){
		HttpsURLConnection conn;
		try {
			URL url = new URL(address);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(hostVerifier);
			conn.setRequestMethod("DELETE");
			String auth = preferences.getAppId() + ":" + preferences.getAppToken();
			conn.setRequestProperty("Authorization", "basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			conn.setSSLSocketFactory(sslSocket);
			// connect() opens the connection explicitly before the status is read.
			conn.connect();
			return new ResponsePackage(null, conn.getResponseCode());
		} catch (Exception e) {
			return ResponsePackage.createConnectionErrorResponsePackage(e);
		}
	}
	
	public ResponsePackage getWithCode(String address){
		HttpsURLConnection conn;
		try {
			URL url = new URL(address);
			conn = (HttpsURLConnection) url.openConnection();
			conn.setDoInput(true);
			// With output disabled the request stays a GET, and only its status code is returned.
			conn.setDoOutput(false);
			conn.setHostnameVerifier(hostVerifier);
			String auth = preferences.getAppId() + ":" + preferences.getAppToken();
			conn.setRequestProperty("Authorization", "basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
			conn.setSSLSocketFactory(sslSocket);
			return new ResponsePackage(null, conn.getResponseCode());
		} catch (Exception e) {
			return ResponsePackage.createConnectionErrorResponsePackage(e);
		}
	}
	
	/* ssl factory */
	private synchronized SSLSocketFactory getFactory(){
		// The same keystore supplies the client key through X509 key managers. Any exception,
		// including a null certificate password, leaves the factory null.
		SSLSocketFactory factory = null;
		try{
			InputStream certificateStream = HttpsHelper.class.getResourceAsStream(CERT_FILE_NAME);
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			// If the resource is absent the stream is null, and load then creates an empty
			// keystore, so no client certificate is presented.
			keyStore.load(certificateStream, preferences.getCertificatePassword().toCharArray());				
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);		
			// initialize the key manager
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
			keyManagerFactory.init(keyStore, preferences.getCertificatePassword().toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// server certificates are checked by the platform's default trust managers
			context.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());
			factory = context.getSocketFactory();
		} catch (Exception e){
			factory = null;
		}
		return factory;
	}
}
