/*
 * Abstract HTTP client that sends OAuth 1.0 HMAC-SHA1 signed form POSTs and unwraps a JSON
 * envelope of code, message and data, and also fetches bitmaps and text with plain GETs.
 * Subclasses supply the credentials, user agent, SDK version and common parameters.
 * requestJsonWithTimeouts calls postForm, which appends the common parameters and the requestor
 * query parameter, signs through buildAuthorizationHeader, writes the encoded body, checks the
 * status in checkResponseCode and reads the reply as UTF-8. The JSON layer then rejects a missing
 * code or a code not starting with "20" and returns the data object. Only a failed status check
 * sets the retry flag from the X-Request-Noretry header; every other ApiException here is created
 * retryable.
 */
package com.midarex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

abstract class ApiClient {

	/**
	 * Standard Base64 alphabet: the character at index i encodes the 6-bit value i.
	 */
	private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	private static final String CODE_KEY = "code";

	private static final String MESSAGE_KEY = "message";

	private static final String DATA_KEY = "data";
	
	/**
	 * Both the HTTP status and the JSON code count as success when their decimal text starts with
	 * these two characters, so 200 and 204 pass while 404 or 500 fail.
	 */
	private static final String SUCCESS_CODE_PREFIX = "20";

	/**
	 * Appended to every POST URL with an empty value, so it also enters the signature base as an
	 * empty query parameter.
	 */
	private static final String REQUESTOR_ID_PARAM = "xoauth_requestor_id";
	
	/**
	 * Matched against response header names with exact, case-sensitive equality.
	 */
	private static final String NO_RETRY_HEADER = "X-Request-Noretry";

	/**
	 * Consumer key for the API.
	 * 
	 * @return the consumer key for application.
	 */
	protected abstract String getConsumerKey();

	/**
	 * Consumer secret for the API.
	 * 
	 * @return the consumer secret for application.
	 */
	protected abstract String getConsumerSecret();

	protected abstract JSONObject requestJson(String pUrl, List<NameValuePair> params, boolean showDeviceIds) throws ApiException;

	protected abstract String getUserAgent();

	protected abstract String getSdkVersion();

	protected abstract void appendCommonParams(List<NameValuePair> params, boolean showDeviceIds);

	/**
	 * The envelope code is read as a string, so "201" passes and "401" throws with the optional
	 * message appended. A missing or non-object data entry raises JSONException and is reported as
	 * a parsing error.
	 */
	protected JSONObject requestJsonWithTimeouts(String pUrl, List<NameValuePair> params, boolean showDeviceIds, int connectTimeout, int readTimeout) throws ApiException {
		
		String jsonResponse;
		
		MidaRexLog.logDebugMessage("[API] call");
		// Call the MidaRex API WS
		jsonResponse = postForm(pUrl, params, showDeviceIds, connectTimeout, readTimeout);
		
		// Treat the returned json response (code, message, data) as a 
		// 	get the data field if valid (20x), throw an exception otherwise
		
		if (jsonResponse != null && jsonResponse.length() > 0) {
			
			try {
				
				MidaRexLog.logDebugMessage("[API] response handling");
				
				
				// Started after postForm returns, so the timer covers only JSON parsing.
				long time = System.currentTimeMillis();
				JSONTokener pTokener = new JSONTokener(jsonResponse);
				JSONObject jsonObj = new JSONObject(pTokener);

				// Response type validation[code, message, data]
				if (!jsonObj.has(CODE_KEY)) {

					// Code key must be offered at all time
					// Server response syntax error
					String errorMessage = "Server response syntax error";
					MidaRexLog.logErrorMessage(errorMessage);
					throw new ApiException("url=[" + pUrl + "] "+ errorMessage, false);
				}

				if (!jsonObj.getString(CODE_KEY).startsWith(SUCCESS_CODE_PREFIX)) {

					// In error, the message key is optional
					String errorMessage = "Error API call code=[" + jsonObj.getString(CODE_KEY) + "]";

					if (jsonObj.has(MESSAGE_KEY)) {
						errorMessage += " message=[" + jsonObj.getString(MESSAGE_KEY) + "]";
					}

					MidaRexLog.logErrorMessage(errorMessage);
					throw new ApiException("url=[" + pUrl + "] " + errorMessage, false);
				}

				// Everything looked correct
				if (jsonObj.has(MESSAGE_KEY))
					MidaRexLog.logDebugMessage("[API] response ["+ jsonObj.getString(MESSAGE_KEY) +"]");

				JSONObject dataObj = jsonObj.getJSONObject(DATA_KEY);

				MidaRexLog.logTimer(ApiClient.class.toString(), getUrlPath(pUrl)+ " to generate JSON response from api", time);
				
				return dataObj;
				
			} catch (JSONException jsonEx) {
				// Server response syntax error
				String errorMessage = "API response : " + jsonResponse;
				// Caps the logged body at 1000 characters.
				if(errorMessage.length() > 1000) errorMessage = errorMessage.substring(0, 1000);
				MidaRexLog.logErrorWithCause(getClass().toString(), errorMessage, jsonEx);
				MidaRexLog.logErrorMessage("Error in raw content");
				throw new ApiException("url=[" + pUrl + "] "+ "Response parsing error "+jsonEx.getClass() + " " + jsonEx.getMessage(), false);
			} 
		} else {
			// Server response null
			MidaRexLog.logErrorMessage("Response from server is null");
			// Also reached when postForm returned null because the failed connection had no error
			// stream.
			throw new ApiException("url=[" + pUrl + "] "+ "Response content from server is null", false);
		}
	}
	
	/**
	 * Returns the last path segment with its leading slash and without the query:
	 * ".../ads/view?x=1" gives "/view". URLs passed from postForm already carry "?", so that
	 * branch applies there.
	 */
	private String getUrlPath(String pUrl) {
		if (pUrl.indexOf("?") > -1) {
			return pUrl.substring(pUrl.lastIndexOf('/'), pUrl.indexOf("?"));
		} else {
			return pUrl.substring(pUrl.lastIndexOf('/'));
		} 
	}
	
	protected void validateUrl(String pUrl) throws ApiException {
		if (pUrl == null || pUrl.length() == 0) {
			throw new ApiException("The url can't be null or empty", false);
		}
	}

	/**
	 * Returns the raw reply body, or the error-stream body when reading the input stream fails, or
	 * null when neither exists. The caller's params list is modified in place by
	 * appendCommonParams.
	 */
	protected String postForm(String pUrl, List<NameValuePair> params, boolean showDeviceIds, int connectTimeout, int readTimeout) throws ApiException {
		long timerTotal = System.currentTimeMillis();
		validateUrl(pUrl);
		
		// A fresh list lets appendCommonParams add entries even when the caller passed none.
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}

		appendCommonParams(params, showDeviceIds);

		// Must precede signing: buildSignatureBase parses this query back out of the URL, so the
		// signed URL and the requested URL match.
		pUrl += "?" + ApiClient.REQUESTOR_ID_PARAM + "=";
		
		String response;
		
		MidaRexLog.logDebugTagged(getClass().toString(), "API call " + pUrl + " with POST parameters :");

		// Display all the POST parameters if available
		if (!params.isEmpty()) {
			for (int i = 0; i < params.size(); i++) {
				MidaRexLog.logDebugTagged(getClass().toString(),
						"     " + params.get(i).getName() + " = ["
								+ params.get(i).getValue() + "]");
			}
		}
		
		// headers in a readable display for debugging
		Header[] pHeaders = new Header[] {
				new BasicHeader("Content-Type",
						"application/x-www-form-urlencoded"),
				new BasicHeader("Authorization", buildAuthorizationHeader(pUrl,
						"POST", params, getConsumerKey(), getConsumerSecret())),
				new BasicHeader("Accept-Encoding", "identity"),
				new BasicHeader("User-Agent", getUserAgent()),
				new BasicHeader("Connection", "close"),
				new BasicHeader("Sdk-Version", getSdkVersion()) };

		MidaRexLog.logDebugTagged(getClass().toString(), " with headers :");

		// headers displayed for debugging, credentials masked
		for (Header header : pHeaders) {
			// Authorization is masked as *** in the log; the same array is applied to the
			// connection below, so one signature serves both.
			MidaRexLog.logDebugTagged(getClass().toString(), "     " + header.getName()
							+ " = "	+ ("Authorization".equals(header.getName()) ? "***" : header.getValue()));
		}

		try {
			
			HttpURLConnection conn;
			
			long timerConnect = System.currentTimeMillis();
			
			// Encode the parameters for POST
			final String postBody = encodeFormBody(params);
			
	        // The body is encoded before the connection opens because its length is needed for
	        // fixed-length streaming.
	        conn = (HttpURLConnection)new URL(pUrl).openConnection();
	        
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        conn.setUseCaches(false);
	        // The URL-encoded body is pure ASCII, so the default-charset byte count equals the
	        // UTF-8 bytes the writer sends; a fixed-length stream requires that these counts
	        // match.
	        conn.setFixedLengthStreamingMode(postBody.getBytes().length);
	        
			// Add the HTTP headers to the connection
			for (Header header : pHeaders) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}	        
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			
            //send the POST out
            OutputStream os = conn.getOutputStream();
            
			// serializes the message
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postBody);
            
            // Closing flushes the buffered writer; the body must be fully sent before
            // checkResponseCode asks for the status.
            writer.close();
            os.close();            
            
            // Check Response code
            checkResponseCode(conn);
            
            // Read out our response  
        	InputStream is = null;
			// checkResponseCode has already thrown for any non-20x status; its ApiException is not
			// an IOException, so it leaves postForm unchanged and keeps its retry flag.
			try {
				// Get the response stream
				MidaRexLog.logDebugTagged(getClass().toString(),pUrl + " API try to get input stream");
				is = conn.getInputStream();
				
				MidaRexLog.logTimer(ApiClient.class.toString(), getUrlPath(pUrl)+ " API CONNECT", timerConnect);
				
				long timerRead = System.currentTimeMillis();
				response = readStream(is);
				MidaRexLog.logTimer(ApiClient.class.toString(), getUrlPath(pUrl)+ " API RESPONSE READ size = " + response.length() + " " + conn.getContentLength(), timerRead);
			} catch (IOException e) {
				try {
					MidaRexLog.logDebugTagged(getClass().toString(),pUrl + " API try to get error stream for error");
					response = readStream(conn.getErrorStream());
				} catch (IOException e2) {
					// error
					// Problem in encoding
					MidaRexLog.logErrorMessage("Problem in encoding or the connection was aborted "+e.getClass());
					MidaRexLog.logErrorWithCause(getClass().toString(),"url=[" + pUrl + "]", e);
					throw new ApiException("Problem in encoding or the connection was aborted "+ e.getClass() + " "+ e.getMessage(), false);
				}
			} finally {
				
				// Runs on success and on failure, so the connection is released in every case.
				conn.disconnect();
			}			
			
        } catch (IOException e) {
			// Problem in encoding
			MidaRexLog.logErrorMessage("Problem in encoding or the connection was aborted "+e.getClass());
			MidaRexLog.logErrorWithCause(getClass().toString(),"url=[" + pUrl + "]", e);
			throw new ApiException("Problem in encoding or the connection was aborted "+ e.getClass() + " "+ e.getMessage(), false);
		} catch (RuntimeException e) {
			MidaRexLog.logErrorMessage("RuntimeException "+ e.getClass());
			MidaRexLog.logErrorWithCause(getClass().toString(),"url=[" + pUrl + "]", e);
			throw new ApiException("Runtime exception when calling API "+ e.getClass() + " " + e.getMessage(), false);
		}

		MidaRexLog.logTimer(ApiClient.class.toString(), getUrlPath(pUrl)+ " API called TOTAL", timerTotal);		
		return response;
	}
	
	/**
	 * A null value keeps its name with an empty value: [a=1, b=null] gives "a=1&b=". Spaces become
	 * "+" as URLEncoder produces them.
	 */
	private static String encodeFormBody(final List<NameValuePair> parameters) throws UnsupportedEncodingException {
        boolean first = true;
        final StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
            result.append("=");
            if (parameter.getValue()!=null)
            	result.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
        return result.toString();
    }
	
	/**
	 * Reads 4096-byte chunks until read returns -1, closes the stream and decodes every collected
	 * byte as UTF-8; a null stream gives null.
	 */
	private static String readStream(InputStream streamIn) throws IOException {
		if (streamIn != null) {
			
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
		    final byte[] buffer = new byte[4096];
		    int n = 0;
		    while ((n = streamIn.read(buffer)) >0) { 
		        baos.write(buffer, 0, n);
		    }
		    
		    streamIn.close(); 
		    
		    return baos.toString("UTF-8");	
		} else {
			return null;
		}
	}

	/**
	 * Two-legged signing: the key is the consumer secret followed by "&" with an empty token
	 * secret. The nonce is a random UUID and the timestamp is in seconds.
	 */
	private static String buildAuthorizationHeader(String pUrl, String pMethod, List<NameValuePair> params, String pClientId, String pClientSecret) {

		final String key = pClientSecret + "&";

		final String realm = "";

		final TreeMap<String, String> extraParams = new TreeMap<String, String>();
		extraParams.put("oauth_consumer_key", pClientId);
		extraParams.put("oauth_nonce", UUID.randomUUID().toString());
		extraParams.put("oauth_signature_method", "HMAC-SHA1");
		extraParams.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		extraParams.put("oauth_version", "1.0");

		String signatureBase = buildSignatureBase(pUrl, pMethod, params, extraParams);
		String signature = signHmacSha1(signatureBase, key);
		// Added after signing, so the signature is never part of its own base string.
		extraParams.put("oauth_signature", signature);

		return buildOAuthHeader(realm, extraParams);
	}

	/**
	 * The TreeMap iterates in key order, giving OAuth
	 * realm="",oauth_consumer_key="…",oauth_nonce="…" and so on alphabetically, with each value
	 * percent-encoded.
	 */
	private static String buildOAuthHeader(String realm, TreeMap<String, String> extraParams) {
		String header = "OAuth realm=\"" + realm + "\"";
		final Set<String> extraKeySet = extraParams.keySet();

		String extraKey;
		for (Iterator<String> iterator = extraKeySet.iterator(); iterator.hasNext();) {
			extraKey = iterator.next();
			header += "," + extraKey + "=" + "\""
					+ percentEncode(extraParams.get(extraKey)) + "\"";
		}
		return header;
	}

	/**
	 * Checked algorithm and key exceptions are rethrown unchecked; postForm turns them into
	 * ApiException.
	 */
	private static String signHmacSha1(String signatureBase, String key) {
		String result = null;
		try {
			Key secret = new SecretKeySpec(toUtf8Bytes(key), "HmacSHA1");
			Mac mac = null;
			mac = Mac.getInstance(secret.getAlgorithm());
			mac.init(secret);
			byte[] digest = mac.doFinal(toUtf8Bytes(signatureBase));
			result = base64Encode(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Merges form parameters, query parameters parsed from the URL and the oauth_* values, sorts
	 * them by name, joins encoded name=value pairs with "&", then encodes that whole string again.
	 * The result is METHOD&encoded base URL&encoded parameter string.
	 */
	private static String buildSignatureBase(String url, String method, List<NameValuePair> params, TreeMap<String, String> extraParams) {

		final URI uri = URI.create(url);
		final String baseUrl = normalizeUri(uri);
		final List<NameValuePair> allParams;

		if (params != null)
			allParams = new ArrayList<NameValuePair>(params);
		else
			allParams = new ArrayList<NameValuePair>();

		final String query = uri.getQuery();

		if (query != null) {

			final String[] nameValueStrings = query.split("&");
			for (String nameValueString : nameValueStrings) {
				// A limit of 2 splits at the first "=" only, so a decoded value may itself contain
				// "=".
				final String[] nameValueArray = nameValueString.split("=", 2);
				allParams.add(new BasicNameValuePair(percentDecode(nameValueArray[0]), 
													 percentDecode(nameValueArray[1])));
		
			}
		}

		final Set<String> extraKeySet = extraParams.keySet();
		for (String aKey : extraKeySet) {
			allParams.add(new BasicNameValuePair(aKey, extraParams.get(aKey)));
		}

		// Sorting is by name only; Collections.sort is stable, so duplicate names keep the order
		// form, query, oauth in which they were added.
		Collections.sort(allParams, new Comparator<NameValuePair>() {
			@Override
			public int compare(NameValuePair o1, NameValuePair o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		String paramsSignatureBase = "";
		boolean first = true;
		for (NameValuePair nvp : allParams) {
			if (!first)
				paramsSignatureBase += "&";
			paramsSignatureBase += percentEncode(nvp.getName()) + "="
					+ percentEncode(nvp.getValue());
			first = false;
		}

		// For example POST&https%3A%2F%2F…&a%3D1%26oauth_consumer_key%3D…, where the parameter
		// string is encoded a second time.
		return method + "&" + percentEncode(baseUrl) + "&"
				+ percentEncode(paramsSignatureBase);
	}

	/**
	 * Lowercases scheme and host and drops the query. A port stays only when it is not the scheme
	 * default: https with port 443 or no port gives no port, while port 8443 keeps ":8443".
	 */
	private static String normalizeUri(URI uri) {
		String baseUrl;

		if ((uri.getScheme().equals("http") && uri.getPort() != -1 && uri
				.getPort() != 80)
				|| (uri.getScheme().equals("https") && uri.getPort() != -1 && uri
						.getPort() != 443)) {

			baseUrl = uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
					+ uri.getHost().toLowerCase(Locale.ENGLISH) + ":"
					+ uri.getPort() + uri.getPath();
		} else {
			baseUrl = uri.getScheme().toLowerCase(Locale.ENGLISH) + "://"
					+ uri.getHost().toLowerCase(Locale.ENGLISH) + uri.getPath();
		}
		return baseUrl;
	}

	private static byte[] toUtf8Bytes(String s) {
		byte[] result;
		try {
			result = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * URLEncoder writes a space as +, which is swapped for %20. A literal + is already %2B. As
	 * OAuth asks, * becomes %2A and ~ stays as it is. String.valueOf turns null into the text null.
	 */
	private static String percentEncode(String s) {
		String result;
		try {
			result = URLEncoder.encode(String.valueOf(s), "UTF-8").replace(
					"+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	private static String percentDecode(String s) {
		String result;
		try {
			result = URLDecoder.decode(String.valueOf(s), "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			throw new RuntimeException(ignore);
		}
		return result;
	}

	/**
	 * Converts the bytes to a string of bits, cuts it into 6-bit groups and pads the output with
	 * "=". A 20-byte HMAC-SHA1 digest is 160 bits, padded to 162, giving 27 characters plus one
	 * "=" for 28.
	 */
	private static String base64Encode(byte[] b) {

		StringBuffer binaryByteSb = new StringBuffer("");

		for (int n = 0; n < b.length; n++) {
			String stmp;
			String binarySbItem = Integer.toBinaryString(b[n] & 0x0FF);
			// Pads the binary text to eight digits by reading it as a decimal integer: byte 5
			// gives "101", which parses to 101 and is formatted as "00000101".
			stmp = String.format("%08d", Integer.parseInt(binarySbItem));
			binaryByteSb.append(stmp);
		}

		while (binaryByteSb.length() % 6 != 0) {
			binaryByteSb.append("0");
		}

		StringBuffer base64EncodeValueSb = new StringBuffer("");

		// Each 6-bit group is parsed in base 2 and used as an index into BASE64_ALPHABET.
		for (int n = 0; n <= binaryByteSb.length() - 6; n = n + 6) {
			int code6bit = Integer.valueOf(binaryByteSb
					.substring(n, (n + 6)), 2);

			base64EncodeValueSb.append(BASE64_ALPHABET.substring(code6bit,
					code6bit + 1));
		}

		// Pads the output to a multiple of four characters.
		while (base64EncodeValueSb.length() % 4 != 0) {
			base64EncodeValueSb.append("=");
		}

		return base64EncodeValueSb.toString();
	}
	
	
	/**
	 * Returns null for a null or empty URL, and otherwise whatever BitmapFactory decodes, which
	 * may be null when the data is not an image. Errors become retryable ApiExceptions.
	 */
	protected Bitmap fetchBitmap(String stringURL, int connectTimeout, int readTimeout) throws ApiException {
		if (stringURL != null && stringURL.length() > 0) {
			
			try {
				MidaRexLog.logDebugTagged(ApiClient.class.toString(),	"Getting URL from urlBitmap " + stringURL);
				
				HttpURLConnection connection = (HttpURLConnection) new URL(stringURL).openConnection();
				connection.setUseCaches(false);
				connection.setRequestProperty("Connection", "close");
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
				InputStream inputStream = connection.getInputStream();
				
				if (inputStream != null) {
					Bitmap outputBitmap = BitmapFactory.decodeStream(inputStream);
										
					connection.disconnect();
				
					return outputBitmap;
				}
			} catch (MalformedURLException e) {
				MidaRexLog.logErrorWithCause(ApiClient.class.toString(),
						"Error loading bitmap", e);
				throw new ApiException("Error loading bitmap", false);
			} catch (IOException e) {
				MidaRexLog.logErrorWithCause(ApiClient.class.toString(),
						"Error loading bitmap", e);
				throw new ApiException("Error loading bitmap", false);
			}
		}
		return null;
	}

	/**
	 * Reads lines with the platform default charset and appends "\n" after every line, the last
	 * one included; a null or empty URL returns null.
	 */
	protected String fetchText(String stringURL) throws ApiException {
		if (stringURL != null && stringURL.length() > 0) {
			
			try {
				MidaRexLog.logDebugTagged(ApiClient.class.toString(),	"Getting URL from urlText " + stringURL);
				
				HttpURLConnection connection = (HttpURLConnection) new URL(stringURL).openConnection();
				connection.setUseCaches(false);
				connection.setRequestProperty("Connection", "close");
				InputStream inputStream = connection.getInputStream();
				
				if (inputStream != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line + "\n");
					}
						
					connection.disconnect();
				
					return builder.toString();
				}
			} catch (MalformedURLException e) {
				MidaRexLog.logErrorWithCause(ApiClient.class.toString(),
						"Error loading bitmap", e);
				throw new ApiException("Error loading bitmap", false);
			} catch (IOException e) {
				MidaRexLog.logErrorWithCause(ApiClient.class.toString(),
						"Error loading bitmap", e);
				throw new ApiException("Error loading bitmap", false);
			}
		}
		return null;
	}
	
	/**
	 * Parses the SDK version string; below FROYO it sets the process-wide http.keepAlive property
	 * to false, which affects every later connection.
	 */
	protected void disableKeepAliveOnOldSdk() {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
	
	/**
	 * getResponseCode completes the request. For a non-20x status the error body, if readable,
	 * goes into the message, for example "Response code 503 {…}".
	 */
	private void checkResponseCode(HttpURLConnection urlConnection) throws ApiException {
		try {
			final int responseCode = urlConnection.getResponseCode();
			final String strResponseCode = String.valueOf(responseCode);
			if (!strResponseCode.startsWith(SUCCESS_CODE_PREFIX)) { // 20x responses
				// Try to get the API response json
				String apiErrorMessage = "";
				try {
					MidaRexLog.logDebugTagged(getClass().toString(),
							"Response code check : try to get error stream for error");
					apiErrorMessage = ApiClient.readStream(urlConnection
							.getErrorStream());
				} catch (IOException e1) {
					// No err stream
					MidaRexLog.logErrorMessage("Response code check : Failed to get error stream");
				}

				// The second argument is the no-retry flag, so a response carrying
				// X-Request-Noretry yields a non-retryable exception.
				throw new ApiException("Response code " + strResponseCode
						+ " " + apiErrorMessage,
						hasNoRetryHeader(urlConnection));
			}		
		} catch (IOException e) {
			throw new ApiException("Problem in retrieving the responseCode "+ e.getClass() + " " + e.getMessage(), 
					hasNoRetryHeader(urlConnection));
		}
	}
	
	/**
	 * The null key that HttpURLConnection uses for the status line is skipped, and any header
	 * value is ignored; only the name has to be present.
	 */
	private boolean hasNoRetryHeader(URLConnection urlConnection) {
		final Map<String, List<String>> headerList = urlConnection.getHeaderFields();
		if (headerList != null) {
			for (String key : headerList.keySet()) {
				MidaRexLog.logDebugTagged(ApiClient.class.toString(), "Detect retry header " + key);
				if (key != null && key.equals(NO_RETRY_HEADER)) {
					MidaRexLog.logDebugTagged(ApiClient.class.toString(), "No Retry header is detected " + NO_RETRY_HEADER);
					return true;
				}
			}
		}
		return false;
	}
}
