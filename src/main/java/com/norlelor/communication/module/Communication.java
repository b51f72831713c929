/*
 * Wraps one Apache HttpClient, with connection and socket timeouts, to send GET and POST requests
 * to URLs made by prefixing a server address, adding User-Agent, udid and cid headers. Synchronous
 * calls run executeRequest on the caller's thread; the asynchronous overloads pass the same
 * arguments to an AsyncTask whose background step runs executeRequest and whose completion step
 * hands the Response to a CommListener. Authentication mode and credentials are read per request
 * at call time, but executeRequest pushes them into the shared client only once runningRequests,
 * guarded by lock, has dropped to zero. Exceptions during execution come back as a Response
 * carrying the exception message.
 */
package com.norlelor.communication.module;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class Communication implements ICommunication {
	/**
	 * Timeouts in milliseconds: 5 s to open a connection, 8 s of socket inactivity while waiting
	 * for data.
	 */
	private static final int CONNECTION_TIMEOUT = 5 * 1000;
	private static final int SOCKET_TIMEOUT = 8 * 1000;

	
	/**
	 * Mode to use for future requests; the mode the client is actually configured with is tracked
	 * separately in mHttpClientAuthenticationMode.
	 */
	private AuthenticationMode mAuthenticationMode = AuthenticationMode.NONE;
	/**
	 * The cid header is sent only when this is greater than zero, so the default 0 leaves it out.
	 */
	private int mCid;
	private HttpClient mHttpClient;
	private String mPassword;
	private String mServerAddress;
	private String mUdid;

	private String mUserAgent;
	private String mUsername;


	
	/**
	 * Mode and credentials last written into the client's credentials provider; executeRequest
	 * compares each request's values with these three fields to decide whether a switch is needed.
	 */
	private AuthenticationMode mHttpClientAuthenticationMode = AuthenticationMode.NONE;
	private String mHttpClientPassword;
	private String mHttpClientUsername;
	/**
	 * Monitor guarding runningRequests and the three mHttpClient fields; threads that need a
	 * credential switch wait on it.
	 */
	private Object lock = new Object();
	/**
	 * Number of requests currently executing on the shared client.
	 */
	private int runningRequests = 0;
	/**
	 * Started async tasks not yet delivered, changed only in onPreExecute and onPostExecute.
	 */
	private int asynctasks = 0;
	
	/**
	 * With no server address, resource strings must be full URLs until setServerAddress is called.
	 */
	public Communication() {
		this(null);
	}
	
	public Communication(String serverAddr) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
	    SchemeRegistry registry = new SchemeRegistry();
	    // Registers https on 443 and http on 80; the thread-safe connection manager lets
	    // synchronous calls and several background tasks share this one client.
	    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    ClientConnectionManager cm = new ThreadSafeClientConnManager(params, registry);
		
		mHttpClient = new DefaultHttpClient(cm, params);
		mAuthenticationMode = AuthenticationMode.NONE;
		// A null address becomes an empty string, so createRequest never prefixes the text "null"
		// to a resource.
		setServerAddress(serverAddr);
	}

	public void setServerAddress(String serverAddr) {
		if(serverAddr == null) {
			mServerAddress = "";
		} else {
			mServerAddress = serverAddr;
		}
	}
	
	
	@Override
	public void setAuthenticationMode(AuthenticationMode mode) {
		// Only records the mode for later requests; the client itself is reconfigured lazily
		// inside executeRequest.
		if(this.mAuthenticationMode != mode) {
			Log.i("COMM", "setAuthenticationMode: " + mode);
			this.mAuthenticationMode = mode;
		}
	}

	@Override
	public void setCID(int cid) {
		mCid = cid;
	}

	@Override
	public void setUDID(String udid) {
		mUdid = udid;
	}

	@Override
	public void setUserAgentInformation(String info) {
		mUserAgent = info;
	}
		
	@Override
	public void setCredentials(String username, String password) {
		// Stores the pair for later requests; like the mode, it reaches the client only when
		// executeRequest next sees a difference.
		if(this.mUsername != username || this.mPassword != password) {
			Log.i("COMM", "setCredentials: " + username);
			this.mUsername = username;
			this.mPassword = password;
		}
	}

	/**
	 * Sets credentials for any host and port, clearing them for NONE or for BASIC without a
	 * username, then records the applied values for later comparison; executeRequest calls it only
	 * while holding lock with no request running.
	 */
	private void setCredentialsToHttpClient(String username, String password, AuthenticationMode authenticationMode ) {
		Log.i("COMM", "setCredentialsToHttpClient: " + username + " " + authenticationMode);
		CredentialsProvider cp = ((AbstractHttpClient)mHttpClient).getCredentialsProvider();
		switch(authenticationMode) {
			case NONE:
				cp.setCredentials(new AuthScope(null, AuthScope.ANY_PORT),	null);
				break;
			case BASIC:
				if(username != null) {
					cp.setCredentials(new AuthScope(null, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
				} else {
					cp.setCredentials(new AuthScope(null, AuthScope.ANY_PORT), null);
				}
				break;
		}
		this.mHttpClientAuthenticationMode = authenticationMode;
		this.mHttpClientPassword = password;
		this.mHttpClientUsername = username;
	}
	
	//// SYNCH	
	
	@Override
	public Response get(String resource) {
		// Mode and credentials are read from the fields now and passed along, so a later
		// setCredentials call does not affect this request.
		HttpUriRequest req = createRequest(HttpGet.class, resource);
		return executeRequest(req, resource, mAuthenticationMode, mUsername, mPassword, null);
	}
	
	@Override
	public Response post(String resource, String content, String contentType) {
		HttpUriRequest req = createRequest(HttpPost.class, resource);
		req = addContentToRequest(req, content, contentType);
		return executeRequest(req, resource, mAuthenticationMode, mUsername, mPassword, null);
	}
	
	@Override
	public Response post(String resource, byte[] content, String contentType) {
		HttpUriRequest req = createRequest(HttpPost.class, resource);
		req = addContentToRequest(req, content, contentType);
		return executeRequest(req, resource, mAuthenticationMode, mUsername, mPassword, null);
	}

	///// ASYNCH
	
	@Override
	public void get(String resource, CommListener listener) {
		get(resource, listener, null);
	}
	
	@Override
	public void get(String resource, CommListener listener,	Object tag) {
		// The request is built on the calling thread; doInBackground reads the arguments by
		// position, so this order must stay: request, resource, listener, mode, username,
		// password, tag.
		HttpUriRequest req = createRequest(HttpGet.class, resource);
		HttpRequestTask task = new HttpRequestTask();
		task.execute(req, resource, listener, mAuthenticationMode, mUsername, mPassword, tag);
	}


	@Override
	public void post(String resource, String content, String contentType, CommListener listener) {
		post(resource, content, contentType, listener, null);
	}
	
	@Override
	public void post(String resource, String content, String contentType, CommListener listener, Object tag) {
		HttpUriRequest req = createRequest(HttpPost.class, resource);
		req = addContentToRequest(req, content, contentType);
		HttpRequestTask task = new HttpRequestTask();
		task.execute(req, resource, listener, mAuthenticationMode, mUsername, mPassword, tag);
	}

	
	
	@Override
	public void post(String resource, byte[] content, String contentType, CommListener listener) {
		post(resource, content, contentType, listener, null);
	}
	
	@Override
	public void post(String resource, byte[] content, String contentType, CommListener listener, Object tag) {
		HttpUriRequest req = createRequest(HttpPost.class, resource);
		req = addContentToRequest(req, content, contentType);
		HttpRequestTask task = new HttpRequestTask();
		task.execute(req, resource, listener, mAuthenticationMode, mUsername, mPassword, tag);
	}

	
	private HttpUriRequest addContentToRequest(HttpUriRequest req, String content, String contentType) {
		// No request could be made: it goes to executeRequest as it is, to fail there as a get does.
		if(req == null) {
			return req;
		}
		try {
			// The body is encoded as UTF-8; the Content-Type header set next is the caller's
			// string as given, and the cast to HttpPost holds because both callers create the
			// request from HttpPost.class.
			StringEntity entity = new StringEntity(content, HTTP.UTF_8);
			((HttpPost)req).setEntity(entity);
			req.setHeader(HTTP.CONTENT_TYPE, contentType);
			
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		return req;
	}
	
	
	private HttpUriRequest addContentToRequest(HttpUriRequest req, byte[] content, String contentType) {
		if(req == null) {
			return req;
		}
		// The bytes are copied through the stream, so later changes to the caller's array do not
		// alter the request body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(content, 0, content.length);
		ByteArrayEntity entity = new ByteArrayEntity(bos.toByteArray());
		((HttpPost)req).setEntity(entity);
		req.setHeader(HTTP.CONTENT_TYPE, contentType);
		return req;
	}

	private HttpUriRequest createRequest(Class<? extends HttpUriRequest> reqClass, String resource) {
		String url = mServerAddress + resource;
		System.out.println("URL: " + url);

		HttpUriRequest req = null;
		try {
			// Reflection calls the String constructor of HttpGet or HttpPost; if it throws, for
			// example on a malformed URL, the error is printed, req stays null and null is
			// returned.
			req = reqClass.getDeclaredConstructor(String.class).newInstance(url);

			if (mUserAgent != null) {
				req.setHeader("User-Agent", mUserAgent);
			}

			if (mUdid != null) {
				req.setHeader("udid", mUdid);
			}

			if (mCid > 0) {
				req.setHeader("cid", Integer.toString(mCid));
			}

			} catch (Exception e) {
			e.printStackTrace();
		}
		return req;

	}	
	
	/**
	 * Returns null only for a null response; otherwise status and error are set, while
	 * contentType, charset and content stay null when the header or entity is absent, and content
	 * stays null if reading the body fails.
	 */
	private Response handleHttpResponse(HttpResponse response) {
		Response r = null;
		if(response != null) {
			r = new Response();
			r.status = response.getStatusLine().getStatusCode();
			r.error = errorCode2String(r.status);
			Header h = response.getFirstHeader(HTTP.CONTENT_TYPE);
			if(h != null) {
				Log.i("handleHttpResponse", HTTP.CONTENT_TYPE + ": " + h.getValue());
				r.contentType = h.getValue();
			}
			else {
				Log.i("handleHttpResponse", HTTP.CONTENT_TYPE + " not found");
			}
			
			HttpEntity entity = response.getEntity(); 
			if(entity != null) {
				Log.i("handleHttpResponse", "entity content length: " + entity.getContentLength() );
				try {
					// The charset comes from the entity's Content-Type parameter and may be null,
					// in which case Response.toString falls back to the platform default.
					r.charset = EntityUtils.getContentCharSet(entity);
					r.content = EntityUtils.toByteArray(entity);
					
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.i("handleHttpResponse", "no entity!!!");
			}
		}
		return r;
	}
	
	private Response executeRequest(HttpUriRequest req, String resource, AuthenticationMode authenticationMode, String username, String password, Object tag) {
		//set authentication
		Response r;
		synchronized (lock) {
			// Fast path: when mode, username and password already match the client, the request
			// goes straight to the counter without waiting.
			if(!(authenticationMode.equals(mHttpClientAuthenticationMode) && areEqual(mHttpClientUsername, username) && areEqual(mHttpClientPassword, password)))
			{
				Log.i("ASYNCTASK", "something changed (" + resource + ")");
				Log.i("ASYNCTASK", "  " + authenticationMode + " <-> " + mHttpClientAuthenticationMode);
				Log.i("ASYNCTASK", "  " + username + " <-> " + mHttpClientUsername);

				// Credentials must not change while other requests use the client, so this thread
				// waits on lock until the count reaches zero; each finishing request calls notify.
				while(runningRequests!=0) {
					try {
						Log.i("ASYNCTASK", "wait, n=" + runningRequests);
						lock.wait();
						Log.i("ASYNCTASK", "wait ended, n=" + runningRequests);
					} catch (InterruptedException e) { 
						Log.i("EXCEPTION",e.getMessage());
					}
				}
				//now all requests have been executed
				
				if(!(authenticationMode.equals(mHttpClientAuthenticationMode) && areEqual(mHttpClientUsername, username) && areEqual(mHttpClientPassword, password))) { 
					Log.i("ASYNCTASK", "setCredentialsToHttpClient: " + username + " " + authenticationMode);
					Log.i("ASYNCTASK", "something still different (" + resource + ")");
					Log.i("ASYNCTASK", "  " + authenticationMode + " <-> " + mHttpClientAuthenticationMode + " " + username + " <-> " + mHttpClientUsername);
					setCredentialsToHttpClient(username, password, authenticationMode);
				} else {
					Log.i("ASYNCTASK", "no difference anymore (" + resource + ")");
				}
			}

			// The counter is raised under the same lock as the check and switch, so no other switch
			// can come between them, and this request blocks a later switch until it finishes.
			Log.i("ASYNCTASK", "lock before, n=" + runningRequests);
			runningRequests++;
		}
		try {
			Log.i("ASYNCTASK", "execute");
			// Network I/O runs outside the lock so several requests can proceed at once; only the
			// counter bookkeeping is synchronized.
			r = handleHttpResponse(mHttpClient.execute(req));
			r.resource = resource;
			r.tag = tag;
			
		} catch (ClientProtocolException e) {
			// Failure responses keep status 0 and take the exception message as error, so the
			// status mapping below is skipped whenever that message is non-null.
			Log.i("ASYNCTASK", "ClientProtocolException");
			r = new Response();
			r.error = e.getMessage(); 
			r.resource = resource;
			r.tag = tag;
			e.printStackTrace();
		
		} catch (IOException e) {
			Log.i("ASYNCTASK", "IOException");
			r = new Response();
			r.error = e.getMessage(); 
			r.resource = resource;
			r.tag = tag;
			e.printStackTrace();
		} catch (Throwable e) {
			Log.i("ASYNCTASK", "Throwable");
			r = new Response();
			r.error = e.getMessage(); 
			r.resource = resource;
			r.tag = tag;
			e.printStackTrace();
		}
		
		// Fills error only when still empty, e.g. an exception with no message: status 0 falls to
		// the default case and becomes "GENERAL_ERROR".
		if(r != null && r.error == null) {
			r.error = errorCode2String(r.status);
		}

		// Every exception is caught above, so this decrement always runs.
		synchronized (lock) {
			runningRequests--;
			Log.i("ASYNCTASK", "lock after, n=" + runningRequests);
			// Wakes one thread waiting to switch credentials so it can check the count again.
			lock.notify();
		
			return r;
		}
	}

	private boolean areEqual(Object o1, Object o2) {
		// Null-aware equality: two nulls are equal, one null against a value is not.
		if(o1 == o2) {
			return true;
		}
		if(o1 == null || o2 == null) {
			return false;
		} else {
			return o1.equals(o2);
		}
	}

	
	/**
	 * doInBackground runs on a worker thread; onPreExecute and onPostExecute run on the main
	 * thread.
	 */
	private class HttpRequestTask extends AsyncTask<Object, Integer, Response> {
		private CommListener listener;
		@Override
		protected void onPreExecute() {
			asynctasks++;
		}
		
		@Override
		protected Response doInBackground(Object... args) {
			// Kept in a field because onPostExecute receives only the Response.
			listener = (CommListener)args[2];
			return executeRequest((HttpUriRequest)args[0], (String)args[1], (AuthenticationMode)args[3], (String) args[4], (String)args[5], args[6]);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Response result) {
			asynctasks--;
			Log.i("ASYNCTASK","onPostExecute "+asynctasks);
			listener.onCompleted(result);
		}

	}
	

	/**
	 * Only four status codes get their own names; every other code, including 201 or the status 0
	 * of a failed request, becomes "GENERAL_ERROR".
	 */
	private String errorCode2String(int errorCode) {
		String err;
		switch (errorCode) {
			case HttpStatus.SC_OK:
				err = "OK";
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				err = "AUTHENTICATION_FAILED";
				break;
			case HttpStatus.SC_SERVICE_UNAVAILABLE:
				err = "MAX_DEVICES_REACHED";
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				err = "SERVER_NOT_RESPONDING";
				break;
			default:
				err = "GENERAL_ERROR";
				break;
		}
		return err;
	}
	
}
