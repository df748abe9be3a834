/*
 * Wraps an Apache HttpClient with fixed timeouts, and routes it through the system default proxy
 * when the active non-Wi-Fi network reports one of two WAP APN names. The constructor configures
 * the client and one reusable HttpGet. Each get call re-points that same HttpGet at a new URI and
 * executes it, so calls on one instance share a single request object and should not overlap.
 */
package com.huawei.hiad.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class HttpGetRequest {

	/**
	 * Connection timeout in milliseconds (10 s), applied as CONNECTION_TIMEOUT.
	 */
	private static final int REQUEST_TIMEOUT = 10000;
	/**
	 * Socket read timeout in milliseconds (20 s), applied as SO_TIMEOUT.
	 */
	private static final int SO_TIMEOUT = 20000;  
	private static final String UNICOM_WAP = "3gwap";
	private static final String MOBILE_WAP = "cmwap";

	private HttpClient client;
	private HttpGet getRequest;

	public HttpGetRequest(Context context) {
		client = new DefaultHttpClient();
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
		// A null context skips APN detection, so the client connects directly.
		if(context != null){
			String apn = getConnectAPN(context);
			// Only an exact, case-sensitive match on either APN name installs the proxy; any other
			// APN, Wi-Fi or no connected network leaves the client connecting directly.
			if(apn != null && (apn.equals(HttpGetRequest.UNICOM_WAP) || apn.equals(HttpGetRequest.MOBILE_WAP))){
				String ip = android.net.Proxy.getDefaultHost();
				int proxy_port  = android.net.Proxy.getPort(context);
				HttpHost proxy = new HttpHost(ip, proxy_port);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy); 
			}
		}
		getRequest = new HttpGet();
	}

	/**
	 * Returns the active network's extra info only when that network is available, connected and
	 * not Wi-Fi; otherwise it returns null.
	 */
	private String getConnectAPN(Context context){
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();           
		if(networkInfo != null && networkInfo.isAvailable() && networkInfo.getState() == NetworkInfo.State.CONNECTED){          
			if(networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {  
				String extraInfo = networkInfo.getExtraInfo();                
				return extraInfo;    
			}     
		}
		return null; 
	}

	/**
	 * Executes a GET request for the given URL.
	 * 
	 * @param getRequestUrl
	 * @return the response, or null if the request failed
	 */
	public HttpResponse get(String getRequestUrl) {        
		try {
			// A malformed URL, a protocol error and an I/O error all end in null, so callers
			// cannot tell these failures apart; the caller reads the returned entity.
			getRequest.setURI(new URI(getRequestUrl));
			HttpResponse getResponse = client.execute(getRequest);        	              
			return getResponse;
		} catch (ClientProtocolException e) {
			return null;
		} catch (IOException ioe) {
			return null;
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
