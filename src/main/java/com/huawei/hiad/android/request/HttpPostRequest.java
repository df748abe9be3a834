/*
 * Sends HTTP requests in three ways. get writes a fixed small JSON body over a new
 * HttpURLConnection and hands back the raw response stream, and convertInputStreamToString wraps
 * get to turn that stream into text. post writes a caller-supplied body over a connection opened
 * by the two-argument constructor, through the default proxy on matching WAP APNs. trackConversion
 * instead uses the Apache client and HttpGet that only the package-private no-argument constructor
 * sets, and post disconnects its connection when it finishes.
 */
package com.huawei.hiad.android.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.huawei.hiad.android.util.JuAdLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpPostRequest {

	private HttpClient client;
	private HttpGet getRequest;
	private HttpURLConnection httpUrlConn;
	
	/**
	 * Indexes into the array post returns: slot 0 holds the status code as text, slot 1 the body.
	 */
	public final static int RESPONSE_CODE = 0;
	public final static int RESPONSE_BODY = 1;
	
	/**
	 * Passed to setReadTimeout in post (10 s).
	 */
	private static final int REQUEST_TIMEOUT = 10000;
	/**
	 * Passed to setConnectTimeout in post (20 s).
	 */
	private static final int SO_TIMEOUT = 20000;  
	private static final String UNICOM_WAP = "3gwap";
	private static final String MOBILE_WAP = "cmwap";


	/**
	 * Opens a connection to the given URL and returns its input stream.
	 * 
	 * @param getRequestUrl
	 * @return
	 * @throws Exception
	 */
	public InputStream get(String getRequestUrl) throws Exception {

		URL url = new URL(getRequestUrl);

		// The flag is static, so it applies to HttpURLConnection instances created afterwards, and
		// a 3xx response comes back unfollowed.
		HttpURLConnection.setFollowRedirects(false);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		// With doOutput set, HttpURLConnection sends the request as a POST carrying the body
		// written below.
		conn.setDoOutput(true);
		conn.setUseCaches(false);

		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Charset", "UTF-8");

		// The body is built, its header values are set, and it is written once connected.
		byte[] requestBody = createRequestBody();

		// The length is the byte count of the JSON text; for example, {"v":"1.1.1"} is 13 bytes.
		conn.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
		conn.setRequestProperty("Content-Type", "application/octet-stream");

		conn.connect();
		OutputStream out = conn.getOutputStream();
		out.write(requestBody);
		out.close();

		// The caller owns this stream and must close it; the connection is not disconnected here.
		InputStream objInputStream = conn.getInputStream();

		return objInputStream;
	}

	/**
	 * Query values are appended unencoded; for example, firstLaunch true gives firstlaunch=1. Only
	 * IOException is caught, so a URISyntaxException from odd ids reaches the caller.
	 */
	public void trackConversion(String goalId, String auid, boolean firstLaunch) throws Exception {
		try {
			String getRequestUrl = "http://cvt.mydas.mobi/handleConversion?goalId="+goalId+"&auid="+auid+"&firstlaunch="+( firstLaunch ? '1' : '0' );
			JuAdLog.v("Sending conversion tracker report: ", getRequestUrl);
			getRequest.setURI(new URI(getRequestUrl));
			HttpResponse getResponse = client.execute(getRequest);  

			// Any other status, including other 2xx codes, is only logged as an error; no
			// exception is raised.
			if(getResponse.getStatusLine().getStatusCode() == 200){
				JuAdLog.i("Conversion tracker reponse code: ", String.valueOf(getResponse.getStatusLine().getStatusCode()));
			}
			else {
				JuAdLog.e("MillennialMediaAdSDK", "Conversion tracker unable to complete report: " + getResponse.getStatusLine().getStatusCode());
			}   	
			// Releases the client's single connection for the next report.
			if (getResponse.getEntity() != null) {
				getResponse.getEntity().consumeContent();
			}
		} 
		catch(IOException ioe) {
			JuAdLog.e("HttpPostRequest trackConversion", ioe.toString());
		}


	}
	/**
	 * Decodes with the platform default charset and re-appends "\n" to each line, so "\r\n"
	 * becomes "\n" and a last line gets one too. On a read error the partial text is returned, and
	 * the stream is always closed here.
	 */
	private String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null; 
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			JuAdLog.e("HttpPostRequest convertStreamToString IOException", e.toString());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				JuAdLog.e("HttpPostRequest IOException", e.toString());

			}
		}
		return sb.toString();
	}

	/**
	 * Fetches the given URL and returns the response body as a string.
	 * 
	 * @param postURL
	 * @return the body, or an empty string on failure
	 */
	public String convertInputStreamToString(String postURL) {

		// Any failure in get or in reading leaves request as "", so an empty result means either
		// failure or an empty body.
		InputStream is = null;
		String request = "";

		try {
			is = this.get(postURL);
			request = convertStreamToString(is);
		} 
		catch (IllegalStateException e) {

			JuAdLog.e("HttpPostRequest convertInputStreamToString IllegalStateException", e.toString());
		} catch (IOException e) {

			JuAdLog.e("HttpPostRequest convertInputStreamToString IOException", e.toString());

		} catch (Exception e) {

			JuAdLog.e("HttpPostRequest convertInputStreamToString Exception", e.toString());

		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {

				JuAdLog.e("HttpPostRequest convertInputStreamToString IOException", e.toString());

			}
		}
		return request;
	}

	/**
	 * Builds the fixed body {"v":"1.1.1"} in the platform default charset; it returns null only if
	 * put throws.
	 */
	private byte[] createRequestBody() {                

		JSONObject object = new JSONObject();
		try {
			object.put("v", "1.1.1");
		} 
		catch (Exception e) {
			return null;
		}

		return object.toString().getBytes(); 
	}

	/**
	 * Same rule as in HttpGetRequest: the extra info of a connected non-Wi-Fi network, else null.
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
	 * Sets only client and getRequest for trackConversion; httpUrlConn stays null, so post on this
	 * instance returns null.
	 */
	HttpPostRequest() {

		client = new DefaultHttpClient();
		getRequest = new HttpGet();
	}

	/**
	 * Opens the connection without connecting it. A null context or a malformed URL leaves
	 * httpUrlConn null.
	 */
	public HttpPostRequest(Context context, String postURL) {
		try {
			URL url = new URL(postURL);
			if(context != null){
				String apn = getConnectAPN(context);
				if(apn != null && (apn.equals(UNICOM_WAP) || apn.equals(MOBILE_WAP))){
					String ip = android.net.Proxy.getDefaultHost();
					int port  = android.net.Proxy.getDefaultPort();
					Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip,port)); 
					httpUrlConn = (HttpURLConnection) url.openConnection(proxy);	
				}else{
					httpUrlConn = (HttpURLConnection) url.openConnection();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts the body and returns {response code, response body}; the body is
	 * only filled in for HTTP 200. Returns null if no response code was received.
	 */
	public String[] post(byte[] requestBody){
		OutputStream outputStream = null;
		InputStream inputStream = null;
		String[] post = null;
		try {
			if (httpUrlConn == null) { 
				return post;
			} 
			// The connect timeout is 20 s and the read timeout 10 s.
			httpUrlConn.setConnectTimeout(SO_TIMEOUT);
			httpUrlConn.setReadTimeout(REQUEST_TIMEOUT);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setDoOutput(true);
			httpUrlConn.connect();
			// A null or empty body writes nothing.
			if (requestBody!=null && requestBody.length>0){
				outputStream = new DataOutputStream(httpUrlConn.getOutputStream());
				outputStream.write(requestBody);
				outputStream.close();
			}

			// If this throws, post is still null and null is returned.
			int responseCode=httpUrlConn.getResponseCode();
			post = new String[2];
			post[RESPONSE_CODE] = String.valueOf(responseCode);
			// For other codes slot 1 stays null; for example, 404 gives {"404", null}.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = httpUrlConn.getInputStream();
				InputStreamReader mStreamReader = new InputStreamReader(inputStream,"UTF-8");
				// Reads in 2048-char chunks through a UTF-8 reader, which handles multi-byte
				// characters that span chunk boundaries.
				char[] tempcharArray = new char[2048];
				int count;
				StringBuffer mSBuffer = new StringBuffer();
				while ((count=mStreamReader.read(tempcharArray, 0, tempcharArray.length)) != -1) { 
					mSBuffer.append(tempcharArray, 0, count);
				}
				post[RESPONSE_BODY] = mSBuffer.toString();
			}
		} catch (Exception e) { 
			e.printStackTrace();
			return post;
		}
		finally{
			// Covers a write that failed before the close after writing.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try { 
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} 
			// Runs on every path, including the early null return.
			if (httpUrlConn!=null){
				httpUrlConn.disconnect(); 
			}
		}  
		return post;
	}
}
