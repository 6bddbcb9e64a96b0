/*
 * Sends the app's HTTP requests to the chat backend through one shared Apache HttpClient, and
 * turns each reply into a raw string, an org.json object or a Gson-mapped response type. Most
 * request methods follow the same path. They join a base host and a request path, pass the URL
 * through route() so the "chatapp.server" property can redirect it, and add the User-Agent,
 * access-token and device-id headers. They then execute on getThreadSafeClient(), read the body
 * with convertStreamToString and copy the HTTP status line onto the parsed object. State shared by
 * every call: the static client, the static debug flags set by setDebugLevel, and userAgent set by
 * setUserAgent. The client copies userAgent into its default parameters only when it is first
 * built, so setUserAgent needs to run before the first request.
 */
package com.MIVEVEX.chatapp.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.billing.InappPurchase;
import com.MIVEVEX.chatapp.netResponse.BillingPackage;
import com.MIVEVEX.chatapp.netResponse.ForgotPassword;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.LiveConnectionResponse;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A single-element enum gives one instance per process; INSTANCE and getInstance() are the same
 * object.
 */
public enum NetConnection {
	INSTANCE;
	private static final String TAG = "NetConnection";
	/**
	 * When true, request details are logged: entity sizes, URLs, PUT headers and form content.
	 */
	private static boolean debugPostParams = true;
	/**
	 * When true, URLs, raw response bodies and parsed responses are logged. Both flags start true
	 * until setDebugLevel changes them.
	 */
	private static boolean debug = true;
	private static final String web_service_host = "https://api2.chatbackend.example";
	private static final String web_service_host_ssl = "https://api2.chatbackend.example"; 
	/**
	 * Built lazily by getThreadSafeClient on first use, then reused by every request method.
	 */
	private static DefaultHttpClient client;
	private volatile String token;
	/**
	 * 4 * 1024 * 1024 = 4194304. It is only read and written through getCacheSize and
	 * setCacheSize.
	 */
	private volatile int cache_size = 4*1024*1024; // 4 meg cache
    public static final String X_ACCESS_TOKEN = "X-Access-Token";
    public static final String X_DEVICE_UID = "X-Device-UID";
	/**
	 * Stays empty until setUserAgent runs. Request methods copy it into a header or into request
	 * parameters each time they send.
	 */
	public String userAgent = "";
	/**
	 * Scheme, host and port that take the place of every host the code names, e.g.
	 * "http://127.0.0.1:8080"; empty (the default) keeps the hosts as coded.
	 */
	public static String server = System.getProperty("chatapp.server", "");

	public static String route(String url) {
		return TextUtils.isEmpty(server) || url == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public static NetConnection getInstance() {
		return INSTANCE;
	}

	/**
	 * The level string works like two bits. "1" and "3" turn on debugPostParams, and "2" and "3"
	 * turn on debug. Any other value leaves both flags as they were, and a null level throws
	 * NullPointerException at the first equals call.
	 */
	public static void setDebugLevel()
	{
		   String level = AppData.getInstance().userProfile.debugLevel();
		   Log.e("LEVEL IS BEING CALLED", String.valueOf(level));
		    if (level.equals("0")) {
		    	debugPostParams = false;
		    	debug = false;
		    }
			else if (level.equals("1")) {
				debugPostParams = true;
				debug = false;
			}
			else if (level.equals("2")) {
				debugPostParams = false;
				debug = true;
			}
			else if (level.equals("3")) {
				debugPostParams = true;
				debug = true;
			}
	}
	
	/**
	 * Fills the R.string.user_agent format with four values, in order: the app's versionName,
	 * getDeviceName(), the Android release and the locale. Each value falls back to "N/A" if its
	 * lookup fails.
	 */
	public void setUserAgent(Context context) {
		String versionName = "N/A";
		
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String model = getDeviceName();
		String version = "N/A";
		try {
			version = Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		
		String lang = "N/A";
		try {
			lang = context.getResources().getConfiguration().locale.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Writes through INSTANCE, which is the same object as this, so the value is visible to
		// the static getThreadSafeClient.
		INSTANCE.userAgent = String.format(context.getString(R.string.user_agent), versionName, model, version, lang);
	}
	
	/**
	 * If the model already begins with the manufacturer, only the model is shown, so the name is
	 * not repeated. For example, manufacturer "acme" with model "acme X1" gives "Acme X1", and
	 * with model "X1" it also gives "Acme X1".
	 */
	public String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                    return capitalize(model);
            } else {
                    return capitalize(manufacturer) + " " + model;
            }
        } catch (Exception e) {
                return "N/A";
        }
	}
	
	/**
	 * Only the first character is upper-cased; the rest is kept as is. Null or empty input gives
	 * "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		
		char first = s.charAt(0);
		
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	public String getToken() {
		return token;
	}

	public void setCacheSize(int s) {
		cache_size = s;
	}
	
	public int getCacheSize() {
		return cache_size;
	}

	/**
	 * Returns null on protocol or I/O failure instead of throwing, so every caller checks for
	 * null. The response comes back with its entity unread, and the caller must read or consume it
	 * to free the connection.
	 */
	public HttpResponse httpGetResponseThreadSafe(String url) throws UnknownHostException {
		AppData ad = AppData.getInstance();
		UserProfile up = ad.userProfile;

		HttpGet httpget = new HttpGet(route(url));
		String deviceID = Utils.getDeviceID();
		httpget.setHeader("User-Agent", INSTANCE.userAgent);
		// The access-token header carries the profile's password() value. Unlike the POST methods,
		// this adds the device-id header even when the id is empty.
		httpget.addHeader(X_ACCESS_TOKEN, up.password());
		httpget.addHeader(X_DEVICE_UID,  deviceID);
		httpget.addHeader("Content-Type", "application/json");

		HttpResponse response = null;

		try {
			response = getThreadSafeClient().execute(httpget);
		} catch (ClientProtocolException e) {
			Log.e(TAG,"Exception",e);
			return null;
		} catch (IOException e) {
			Log.e(TAG,"Exception",e);
			return null;
		}

		return response;
	}

	/**
	 * On first call it builds one client whose ThreadSafeClientConnManager pools connections, so
	 * concurrent requests can share it. Plain http is mapped to port 80, and https goes through
	 * MySSLSocketFactory on port 443.
	 */
	public static DefaultHttpClient getThreadSafeClient() {

		if (client != null)
		{
			return client;
		}
		try {

			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty keystore; using a KeyStore before it is loaded
			// throws KeyStoreException.
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			// The user agent is captured once here. An empty value means setUserAgent had not run
			// yet.
			HttpProtocolParams.setUserAgent(params, INSTANCE.userAgent);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			client = new DefaultHttpClient(ccm, params);
			return client;
		} catch (Exception e) {
			 ClientConnectionManager ccm = client.getConnectionManager();
		        HttpParams params = client.getParams();
		        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		        HttpProtocolParams.setUserAgent(params, INSTANCE.userAgent);

		        
	                    SchemeRegistry registry = ccm.getSchemeRegistry();
	                    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	                    return client;
		}
	     
	}

	/**
	 * Prepends web_service_host, so request is a path such as "/x". It returns null when no
	 * response arrives, and also when the body is empty, because Gson maps empty input to null. A
	 * malformed body throws the unchecked JsonSyntaxException to the caller.
	 */
	public Response getX(String request) throws IOException, UnknownHostException {
		String url = web_service_host + request;
		
		if (debug) {
			Log.i(TAG, String.format("[%s] starting getX", url));
		}
				
		HttpResponse response = httpGetResponseThreadSafe(url);
		if (response == null) {
			return null;
		}
		// The buffered copy holds the whole body in memory. Consuming it then frees the underlying
		// connection, while getContent still serves the buffered bytes.
		HttpEntity entity = new BufferedHttpEntity(response.getEntity());
		entity.consumeContent();

		InputStream is = entity.getContent();
		String output = convertStreamToString(is);
		
		if (debug) {
			Log.i(TAG, String.format("[%s] getX raw: %s", url, output));
		}
		
		Response netResponse  = new Gson().fromJson(output, Response.class);
		is.close();
		
		// The status line is attached only to a parsed object; callers read it from the Response.
		if (netResponse != null && response != null) {
			netResponse.setHttpStatus(response.getStatusLine());
			
			if (debug) {
				Log.i(TAG, String.format("[%s] getX response: %s", url, netResponse.toString()));
			}
		}
		
		return netResponse;
	} //end of getX

	public ArrayList<BillingPackage> getBillingPackages() {
        // Always uses the https host constant rather than a caller-supplied base.
        String urlExt = web_service_host_ssl + "/billing/packagesAndroid";
		if (debug) {
			Log.i(TAG, String.format("[%s] starting getX", urlExt));
		}
		// Starts as an empty list, so no response and the failures caught below (a body that is not
		// a JSON array) return an empty list instead of null, as does an empty body.
		ArrayList listing = new ArrayList();
		try {
			HttpResponse response = httpGetResponseThreadSafe(urlExt);
			if (response == null) {
				return listing;
			}
			HttpEntity entity = new BufferedHttpEntity(response.getEntity());
			entity.consumeContent();

			InputStream is = entity.getContent();
			String output = convertStreamToString(is);
			
			if (debug) {
				Log.i(TAG, String.format("[%s] getX raw: %s", urlExt, output));
			}
			
			 // A TypeToken is needed because the list's element type is erased at run time.
			 // Without it, Gson would return a list of generic maps instead of BillingPackage
			 // objects.
			 Type collectionType = new TypeToken<ArrayList<BillingPackage>>(){}.getType();
			 listing = new Gson().fromJson(output, collectionType);
			
			is.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// Gson returns null for an empty body, which is replaced here so callers never get null.
		if (listing == null) {
			listing = new ArrayList();
		}
		if (debug) {
			Log.i(TAG, String.format("[%s] getX response: %s", urlExt, listing.toString()));
		}
		return listing;

	}
	
	/**
	 * Same flow as getX, but the body is mapped to Info and its status line is set through
	 * Info.setHttpStatus.
	 */
	public Info getXInfo(String request) throws IOException, UnknownHostException {
		String url = web_service_host + request;
		
		if (debug) {
			Log.i(TAG, String.format("[%s] starting getXInfo", url));
		}
		
		HttpResponse response = httpGetResponseThreadSafe(url);
		if (response == null) {
			return null;
		}
		HttpEntity entity = new BufferedHttpEntity(response.getEntity());
		entity.consumeContent();

		InputStream is = entity.getContent();
		String output = convertStreamToString(is);
		
		if (debug) {
			Log.i(TAG, String.format("[%s] getXInfo raw: %s", url, output));
		}
		
		Info info = new Gson().fromJson(output, Info.class);
		is.close();
		
		if (info != null && response != null) {
			info.setHttpStatus(response.getStatusLine());
			
			if (debug) {
				Log.i(TAG, String.format("[%s] getXInfo response: %s", url, info.toString()));
			}
		}
		
		return info;
	} //end of getXInfo

	/**
	 * Passing null parameters means no "?" query is appended.
	 */
	public String get(String request, String base) throws IOException, UnknownHostException {
		return get(request, null, base);
	}
	
	/**
	 * Query parameters are form-encoded and appended after "?", so request must not already carry
	 * a query. Example: request "/search" with q="a b" and page=2 gives "/search?q=a+b&page=2".
	 * The body is returned unparsed; a request that gets no response throws IOException.
	 */
	public String get(String request, List<NameValuePair> nvps, String base) throws IOException, UnknownHostException {
		String path = request;
		
		if (nvps != null) {
			path += "?" + URLEncodedUtils.format(nvps, "utf-8");
		}
		
		// base is a full scheme-and-host prefix. The joined URL is routed inside
		// httpGetResponseThreadSafe.
		String url = base + path;
		
		if (debug) {
			Log.i(TAG, String.format("[%s] starting get", url));
		}
		
		HttpResponse response = httpGetResponseThreadSafe(url);
		if (response == null) {
			throw new IOException("no response from " + url);
		}
		HttpEntity entity = new BufferedHttpEntity(response.getEntity());
		entity.consumeContent();

		InputStream is = entity.getContent();
		String output = convertStreamToString(is);
		
		if (debug) {
			Log.i(TAG, String.format("[%s] get raw: %s", url, output));	
		}
		
		is.close();
		return output;
		
	} //end of get

	/**
	 * The url is used as given, with no base prepended. A missing response raises
	 * NullPointerException, which is caught, and a body that is not valid JSON gives
	 * JSONException; both return null. A body that is a JSON array fails the JSONObject cast with
	 * ClassCastException, which is not caught.
	 */
	public JSONObject get(String url) {
		try {
			
			HttpResponse response = httpGetResponseThreadSafe(url);
			HttpEntity results = new BufferedHttpEntity(response.getEntity());
			results.consumeContent();
			InputStream is = results.getContent();
			 String res = convertStreamToString(is);
			 is.close();
			 return (JSONObject) new JSONTokener(res).nextValue();
			
		} catch (ClientProtocolException e) {
			Log.e(TAG,"Exception",e);
		} catch (IOException e) {
			Log.e(TAG,"Exception",e);
		} catch (JSONException e) {
			Log.e(TAG,"Exception",e);
		} catch (NullPointerException e)
		{
			Log.e(TAG,"Exception",e);
		}
		return null;
	}

	/**
	 * Returns the raw body, or null if the request or the reading fails. The User-Agent goes
	 * through the request parameters, not a header, and the device-id header is skipped when the
	 * id is empty.
	 */
	public String post(String request, MultipartEntity multipartEntity, String base) throws SocketException, UnknownHostException
	{
			AppData ad = AppData.getInstance();
			UserProfile up = ad.userProfile;
	
			InputStream is = null;
			String jsonResultString = null;	
			String statusLine = null; // nothing right now
			
			if (debug) {
				Log.i(TAG, "post: "+request);
			}
			
			try {
				HttpPost post = new HttpPost(route(base + request));
				String deviceID = Utils.getDeviceID();
				post.setHeader(X_ACCESS_TOKEN, up.password());
				if (!TextUtils.isEmpty(deviceID)) {
					post.addHeader(X_DEVICE_UID, deviceID);
				}
				
				post.setEntity(multipartEntity);

				  HttpParams httpParams = post.getParams();
				  httpParams.setParameter(CoreProtocolPNames.USER_AGENT, INSTANCE.userAgent);

				HttpResponse response = getThreadSafeClient().execute(post);
				HttpEntity entity = response.getEntity();
				
				  // Only the URL and the body's size are logged: the body may hold a password or a
				  // purchase token.
				  if (debugPostParams) {
					  Log.d(TAG, "post url: " + base+request);	
					  Log.d(TAG, "multipartEntity size: " + multipartEntity.getContentLength());
				  }
				// The nested finally closes the stream and consumes the entity, so the pooled
				// connection is released even if reading fails.
				try {
					is = entity.getContent();
					
					jsonResultString = convertStreamToString(is);
				}
				finally {
					try {
						if (is != null) {
							is.close();
						}
					}
					catch (IOException e) {
						Log.e(TAG,"post: Exception closing instream",e);
					}
					try {
						entity.consumeContent();
					}
					catch (IOException e) {
						Log.e(TAG,"post: Exception consuming entity",e);
					}
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG,"post: ClientProtocolException (url,Response,status)=("+request+","+jsonResultString+","+statusLine+")",e);
			} catch (IOException e) {
				Log.e(TAG,"post: IOException (url,Response,status)=("+request+","+jsonResultString+","+statusLine+")",e);
			} catch (NullPointerException e) {
				Log.e(TAG,"post: NullPointerException (url,Response,status)=("+request+","+jsonResultString+","+statusLine+")",e);
			}
			
			if (debug) {
				Log.d(TAG, "jsonResultString: " + jsonResultString);
			}
	
			return jsonResultString;
	}
	
	/**
	 * A null or non-array body from the three-argument post makes the JSONArray constructor throw
	 * JSONException to the caller.
	 */
	public JSONArray post(String request, MultipartEntity multipartEntity) throws JSONException, SocketException, UnknownHostException {
          String jsonResultString = post(request, multipartEntity, web_service_host);
          return new JSONArray(jsonResultString);
    }

	/**
	 * A thin wrapper around postX that fixes the base to the https host.
	 */
	public Response postHttps(String request, MultipartEntity multipartEntity)
	throws JSONException, SocketException, UnknownHostException {

		return postX(request, multipartEntity, NetConnection.web_service_host_ssl);
	}

	/**
	 * A thin wrapper around putX that fixes the base to the https host.
	 */
	public Response putHttps(String request, List<NameValuePair> nvps)
			throws JSONException, SocketException, UnknownHostException {

                return putX(request, nvps, web_service_host_ssl);
        }

	/**
	 * Returns the parsed Response with its status line, or null when the request fails or the body
	 * is empty. The start log is written at error level whether or not debug is on.
	 */
	public Response deleteX(String request, List<NameValuePair> nvps) {
		AppData ad = AppData.getInstance();
		UserProfile up = ad.userProfile;

		String deviceID = Utils.getDeviceID();
		
		InputStream is = null;
		String jsonResultString = null;	
		Response delResponse = null;
		HttpResponse response = null;
		
		String url = "";
		
		try {
			// For example, request "/msg/5" with one pair id=7 gives the host plus "/msg/5?id=7";
			// with null nvps no "?" is added.
			url = web_service_host+request
				+(nvps!=null? ("?"+URLEncodedUtils.format(nvps, "utf-8")) : "");
			Log.e(TAG,String.format("[%s] starting deleteX", url));
			HttpDelete delete = new HttpDelete(route(url));
			delete.setHeader("User-Agent", INSTANCE.userAgent);
			delete.addHeader(X_ACCESS_TOKEN,  up.password());
			if (!TextUtils.isEmpty(deviceID)) {
				delete.addHeader(X_DEVICE_UID,  deviceID);
			}
			delete.addHeader("Content-Type", "application/json");
			response = getThreadSafeClient().execute(delete);

			HttpEntity entity = response.getEntity();
			
			is = entity.getContent();
			
			jsonResultString = convertStreamToString(is);
			if (debug) {
				Log.e(TAG,String.format("[%s] deleteX output raw: %s", url, jsonResultString));
			}

			delResponse = new Gson().fromJson(jsonResultString, Response.class);
			is.close();
		} catch (ClientProtocolException e) {
			Log.e(TAG,"deleteX Exception",e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG,"deleteX Exception",e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.e(TAG,"deleteX Exception",e);
			e.printStackTrace();
		}
		
		if (delResponse != null && response != null) {
			delResponse.setHttpStatus(response.getStatusLine());
			
			if (debug) {
				Log.e(TAG, String.format("[%s] deleteX response: %s", url, delResponse.toString()));
			}
		}

		return delResponse;
	}
	
	/**
	 * Sends only a Content-type header, without the access-token, device-id or User-Agent headers
	 * used elsewhere. Any caught failure returns null; a JSON-array body fails the cast and throws
	 * ClassCastException.
	 */
	public JSONObject delete(String request) {

		
		try {
			HttpDelete delete = new HttpDelete(route(web_service_host+request));
			delete.addHeader("Content-type", "application/json");

			HttpResponse response = getThreadSafeClient().execute(delete);
			HttpEntity results = response.getEntity();
			InputStream is = results.getContent();
			 final String res = convertStreamToString(is);
			 is.close();
			 return (JSONObject) new JSONTokener(res).nextValue();
			 
			
		} catch (ClientProtocolException e) {
			Log.e(TAG,"Exception",e);
		} catch (IOException e) {
			Log.e(TAG,"Exception",e);
		} catch (JSONException e) {
			Log.e(TAG,"Exception",e);
		} catch (NullPointerException e)
		{
			Log.e(TAG,"Exception",e);
		}
		return null;
	}

	
	/**
	 * The parameter token hides the field of the same name in this method. The three values go as
	 * multipart string parts, and the reply maps to InappPurchase, whose status line is set
	 * through setStatusLine.
	 */
	public InappPurchase postVerifyPurchase(String product_id, String token, String purchase) {
		
		String urlExt = web_service_host_ssl + "/billing/verify_android";
		
	    AppData ad = AppData.getInstance();
	    UserProfile up = ad.userProfile;
	    
		InputStream is = null;
		String jsonResultString = null;	
		InappPurchase netResponse = null;
		HttpResponse response = null;
        String deviceID = Utils.getDeviceID();
		Gson g = new Gson();
		
		if (debug) {
			Log.d(TAG, String.format("[%s] starting postX", urlExt));
		}
				
		try {
			HttpPost post = new HttpPost(route(urlExt));
			MultipartEntity mpEntity = new MultipartEntity();
		    mpEntity.addPart("product_id", new StringBody(product_id));
		    mpEntity.addPart("token", new StringBody(token));
		    mpEntity.addPart("purchase", new StringBody(purchase));
			
			post.setEntity(mpEntity);
			
			post.setHeader("User-Agent", INSTANCE.userAgent);
			post.addHeader(X_ACCESS_TOKEN,  up.password());
			if (!TextUtils.isEmpty(deviceID)) {
				post.addHeader(X_DEVICE_UID,  deviceID);
			}

			response = getThreadSafeClient().execute(post);
			HttpEntity entity = response.getEntity();
			
			if (debugPostParams) {
				Log.d(TAG, String.format("[%s] postX multipartEntity size: %d", urlExt, mpEntity.getContentLength()));
			}
			
			try {
				is = entity.getContent();
		
				jsonResultString = convertStreamToString(is);
				if (debug) {
					Log.d(TAG, String.format("[%s] postX raw: %s", urlExt, jsonResultString));
				}
	
				netResponse = g.fromJson(jsonResultString, InappPurchase.class);

			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {
					Log.e(TAG,"post: Exception closing instream",e);
				}
				try {
					entity.consumeContent();
				}
				catch (IOException e) {
					Log.e(TAG,"post: Exception consuming entity",e);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG,"post: ClientProtocolException (url,Response,status)=("+urlExt+","+jsonResultString+","+null+")",e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG,"post: IOException (url,Response,status)=("+urlExt+","+jsonResultString+","+null+")",e);
		} catch (NullPointerException e) {
			Log.e(TAG,"post: NullPointerException (url,Response,status)=("+urlExt+","+jsonResultString+","+null+")",e);
		}
		
		if (response != null && netResponse != null) {
			netResponse.setStatusLine(response.getStatusLine());
			
			if (debug) {
				Log.d(TAG, String.format("[%s] postX response: %s", urlExt, netResponse.toString()));
			}
		}

		return netResponse;
	
	}
	
	/**
	 * The general multipart POST: base plus request is routed, and the reply maps to Response. It
	 * returns null when the request fails or the body is empty. Only the entity size is logged,
	 * never its parts.
	 */
	public Response postX(String request, MultipartEntity multipartEntity, String base) throws SocketException, UnknownHostException {
		
		AppData ad = AppData.getInstance();
	    UserProfile up = ad.userProfile;
		InputStream is = null;
		String jsonResultString = null;	
		Response netResponse = null;
		HttpResponse response = null;
    	String deviceID = Utils.getDeviceID();
		Gson g = new Gson();
		
		String url = base + request;
		if (debug) {
			Log.d(TAG, String.format("[%s] starting postX", url));
		}
				
		try {
			HttpPost post = new HttpPost(route(url));
			post.setEntity(multipartEntity);
			
			post.setHeader("User-Agent", INSTANCE.userAgent);
			post.addHeader(X_ACCESS_TOKEN,  up.password());
			if (!TextUtils.isEmpty(deviceID)) {
				post.addHeader(X_DEVICE_UID,  deviceID);
			}

			response = getThreadSafeClient().execute(post);
			HttpEntity entity = response.getEntity();
			
			if (debugPostParams) {
				Log.d(TAG, String.format("[%s] postX multipartEntity size: %d", url, multipartEntity.getContentLength()));
			}
			
			try {
				is = entity.getContent();
		
				jsonResultString = convertStreamToString(is);
				if (debug) {
					Log.d(TAG, String.format("[%s] postX raw: %s", url, jsonResultString));
				}
	
				netResponse = g.fromJson(jsonResultString, Response.class);

			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {
					Log.e(TAG,"post: Exception closing instream",e);
				}
				try {
					entity.consumeContent();
				}
				catch (IOException e) {
					Log.e(TAG,"post: Exception consuming entity",e);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG,"post: ClientProtocolException (url,Response,status)=("+url+","+jsonResultString+","+null+")",e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG,"post: IOException (url,Response,status)=("+url+","+jsonResultString+","+null+")",e);
		} catch (NullPointerException e) {
			Log.e(TAG,"post: NullPointerException (url,Response,status)=("+url+","+jsonResultString+","+null+")",e);
		}
		
		if (response != null && netResponse != null) {
			netResponse.setHttpStatus(response.getStatusLine());
			
			if (debug) {
				Log.d(TAG, String.format("[%s] postX response: %s", url, netResponse.toString()));
			}
		}

		return netResponse;
	}
	
//### FORGOT PASSWORD
public ForgotPassword postXForgotPassword(String request, MultipartEntity multipartEntity, String base) throws SocketException, UnknownHostException {
		
			// Same flow as postX, but the reply maps to ForgotPassword. The access-token header is
			// still sent, using whatever password() the profile holds at that moment.
			AppData ad = AppData.getInstance();
		    UserProfile up = ad.userProfile;
			InputStream is = null;
			String jsonResultString = null;	
			ForgotPassword netResponse = null;
			HttpResponse response = null;
	        String deviceID = Utils.getDeviceID();
			Gson g = new Gson();
			
			String url = base + request;
			if (debug) {
				Log.i(TAG,"POSTX: "+url);
			}
			
			try {
				HttpPost post = new HttpPost(route(url));
				post.setEntity(multipartEntity);
				
				post.setHeader("User-Agent", INSTANCE.userAgent);
				if (!TextUtils.isEmpty(deviceID)) {
					post.addHeader(X_DEVICE_UID,  deviceID);
				}
				post.addHeader(X_ACCESS_TOKEN,  up.password());

				response = getThreadSafeClient().execute(post);
				HttpEntity entity = response.getEntity();
				
				if (debugPostParams) {
					Log.d(TAG,"["+url+"] postX multipartEntity size: "+multipartEntity.getContentLength());
				}
				
				try {
					is = entity.getContent();
			
					jsonResultString = convertStreamToString(is);
					if (debug) {
						Log.d(TAG,"["+url+"] postX raw: "+jsonResultString);
					}
		
					netResponse = g.fromJson(jsonResultString, ForgotPassword.class);

				}
				finally {
					try {
						if (is != null) {
							is.close();
						}
					}
					catch (IOException e) {
						Log.e(TAG,"["+url+"] post: Exception closing instream",e);
					}
					try {
						entity.consumeContent();
					}
					catch (IOException e) {
						Log.e(TAG,"["+url+"] post: Exception consuming entity",e);
					}
				}
			} catch (ClientProtocolException e) {
				Log.e(TAG,"post: ClientProtocolException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG,"post: IOException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
			} catch (NullPointerException e) {
				Log.e(TAG,"post: NullPointerException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
			}
			
			if (response != null && netResponse != null) {
				netResponse.setHttpStatus(response.getStatusLine());
				
				if (debug) {
					Log.d(TAG,"["+url+"] postX response: "+netResponse.toString());
				}
			}

			return netResponse;
		}
	
//### END OF FORGOT PASSWORD

public LiveConnectionResponse postXLiveConnection(String request, MultipartEntity multipartEntity, String base) throws SocketException, UnknownHostException {		
	// Same flow as postX, but the reply maps to LiveConnectionResponse. The first log line is
	// written at info level whether or not debug is on.
	AppData ad = AppData.getInstance();
	UserProfile up = ad.userProfile;
	InputStream is = null;
	String jsonResultString = null;	
	LiveConnectionResponse netResponse = null;
	HttpResponse response = null;
	String deviceID = Utils.getDeviceID();
	Gson g = new Gson();
	
	Log.i(TAG, "postX: " + base + request);
	try {
		HttpPost post = new HttpPost(route(base + request));
		post.setEntity(multipartEntity);
		
		post.setHeader("User-Agent", INSTANCE.userAgent);
		if (!TextUtils.isEmpty(deviceID)) {
			post.addHeader(X_DEVICE_UID,  deviceID);
		}
		post.addHeader(X_ACCESS_TOKEN,  up.password());
		
		response = getThreadSafeClient().execute(post);
		HttpEntity entity = response.getEntity();
		
		if (debugPostParams) { 
			  Log.d(TAG, "postX url: " + base+request); 
			  Log.d(TAG, "postX multipartEntity size: " + multipartEntity.getContentLength());
		  }
		
		try {
			is = entity.getContent();
	
			jsonResultString = convertStreamToString(is);
			if (debug) {
				Log.i(TAG, "postX raw: " + jsonResultString);
			}

			netResponse = g.fromJson(jsonResultString, LiveConnectionResponse.class);

		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e) {
				Log.e(TAG,"post: Exception closing instream",e);
			}
			try {
				entity.consumeContent();
			}
			catch (IOException e) {
				Log.e(TAG,"post: Exception consuming entity",e);
			}
		}
	} catch (ClientProtocolException e) {
		Log.e(TAG,"post: ClientProtocolException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
	} catch (IOException e) {
		e.printStackTrace();
		Log.e(TAG,"post: IOException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
	} catch (NullPointerException e) {
		Log.e(TAG,"post: NullPointerException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
	}
	
	if (response != null && netResponse != null) {
		netResponse.setHttpStatus(response.getStatusLine());
		
		if (debug) {
			Log.i(TAG, "postX response: " + netResponse.toString());
		}
	}

	return netResponse;
}
	
	/**
	 * Uses its own fixed account URL rather than web_service_host, which route() can still
	 * redirect. It returns "" on no response or I/O failure, otherwise the raw body.
	 */
	public String getUserProfile() {
		try {
			String url = "https://api.chatbackend.example/account";
			HttpResponse response = httpGetResponseThreadSafe(url);
			if (response == null) {
				return "";
			}
			HttpEntity entity = new BufferedHttpEntity(response.getEntity());
			entity.consumeContent();

			InputStream is = entity.getContent();
			return convertStreamToString(is);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return "";
	} //end of getUserProfile
	

	/**
	 * Sends a PUT with no form body to web_service_host.
	 */
	public Response putX(String request) throws SocketException, UnknownHostException {
	    return INSTANCE.putX(request, null, web_service_host);
	}
	
	/**
	 * Never returns null: a failed request or an empty body falls back to new Response(null), and
	 * the status line is attached whenever any HTTP response arrived.
	 */
	public Response putX(String request, List<NameValuePair> nvps, String base) throws SocketException, UnknownHostException {

		AppData ad = AppData.getInstance();
		UserProfile up = ad.userProfile;
		String jsonResultString = null;	
		Response netResponse = null;
		HttpResponse response = null;
		Gson g = new Gson();

		
		String url = base + request;
		String deviceID = Utils.getDeviceID();
		
		if (debug) {
			Log.w(TAG, String.format("[%s] starting putX", url));
		}
		
		try {
			HttpPut put = new HttpPut(route(url));
			put.setHeader("User-Agent", INSTANCE.userAgent);
			put.addHeader(X_ACCESS_TOKEN,  up.password());
			if (!TextUtils.isEmpty(deviceID)) {
				put.addHeader(X_DEVICE_UID,  deviceID);
			}
			
			  if (debugPostParams) {
				  // Logs every request header except the access token.
				  Header[] headers = put.getAllHeaders();
				  for (Header header : headers) {
					  // the access token is a credential and is kept out of the log
					  if (X_ACCESS_TOKEN.equals(header.getName())) {
						  continue;
					  }
					  Log.w(TAG, "["+url+"] header: "+header);
				  }

			  }
			  
			if (nvps != null) {
				UrlEncodedFormEntity formEntity = null;
				
				try {
				    // The fallback constructor uses HttpClient's default content charset,
				    // ISO-8859-1, so non-Latin characters may not survive it.
				    formEntity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
				} catch (UnsupportedEncodingException encodingException) {
				    formEntity = new UrlEncodedFormEntity(nvps);
				    
				}
				
				put.setEntity(formEntity);
				
				  if (debugPostParams) {
					  if (debug) Log.w(TAG, "["+url+"] formEntity size: " + formEntity.getContentLength());	
					  
					  // UrlEncodedFormEntity is backed by a byte array, so writeTo can copy it for
					  // the log and the same bytes are still sent afterwards.
					  ByteArrayOutputStream out = new ByteArrayOutputStream();
					  formEntity.writeTo(out);
					  String formEntityContent = out.toString();
					  if (debug) Log.w(TAG, "["+url+"] formEntity content: " + formEntityContent);
				  }
			}
			
			response = getThreadSafeClient().execute(put);
			
			HttpEntity entity = response.getEntity();
			
			InputStream is = null;
			try {
				is = entity.getContent();

				jsonResultString = convertStreamToString(is);
				if (debug) {
					Log.w(TAG, "["+url+"] putX raw: " + jsonResultString);
				}

				netResponse = g.fromJson(jsonResultString, Response.class);
			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
				}
				catch (IOException e) {
					Log.e(TAG,"["+url+"] put: Exception closing instream",e);
				}
				try {
					entity.consumeContent();
				}
				catch (IOException e) {
					Log.e(TAG,"put: Exception consuming entity",e);
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG,"put: ClientProtocolException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
		} catch (IOException e) {
			Log.e(TAG,"put: IOException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
		} catch (NullPointerException e) {
			Log.e(TAG,"put: NullPointerException (url,Response,status)=("+request+","+jsonResultString+","+null+")",e);
		}
		// The placeholder lets callers read the status without a null check.
		if (netResponse == null) {
			netResponse = new Response(null);
		}
		
		if (response != null && netResponse != null) {
			netResponse.setHttpStatus(response.getStatusLine());
			
			if (debug) {
				Log.w(TAG, "["+url+"] putX netResponse: " + netResponse.toString());
			}
		}
		
		return netResponse;
	}

	
	/**
	 * Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n", and there is a trailing newline
	 * even when the body had none. The platform default charset decodes the bytes. A read error is
	 * logged and the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is) {
		// Reads the stream line by line and always closes it
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e(TAG,"Exception",e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG,"Exception",e);
			}
		}
		return sb.toString();
	}

	// Creates SSL sockets from a TLS context that uses the platform's default trust managers
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Sockets come from this context rather than from the superclass, so the truststore passed
		 * to the constructor does not select the certificates checked here.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
		KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Passing nulls makes the context use the default key managers, trust managers and
			// random source.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already-connected socket; autoClose decides whether closing the
			// TLS socket also closes the one underneath.
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
