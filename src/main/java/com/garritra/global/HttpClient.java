/*
 * Offers two blocking ways to call the server. SyncCall posts a JSON object's entries as a UTF-8
 * form and returns either the parsed reply or an error object built by errorJson when the status
 * is not 200 or anything throws. Call hands loopj RequestParams to a SyncHttpClient and reports
 * through the caller's AsyncHttpResponseHandler. Each call builds and discards its own client, so
 * no connection or setting carries over between requests.
 */
package com.garritra.global;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.garritra.util.xrUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Blocking HTTP helpers. Both send the app's cookies from the copy that App.GetCookieStore makes
 * for each request, so cookies the server sets are not kept.
 */
public class HttpClient {
	private static final String TAG = "khb.HttpClient";
	
	/**
	 * Error replies copy the server's shape: state holds the code as a Long and msg holds the text
	 * prefixed with "respcode:". For example, (-999L, "Not Found") gives
	 * {"state":-999,"msg":"respcode:Not Found"}.
	 */
	private static JSONObject errorJson(Long errorCode, String errorMsg) {
	
		JSONObject responseJson = new JSONObject();

		responseJson.put("state", errorCode);
		responseJson
				.put("msg", "respcode:"+ errorMsg);
		return responseJson;
	}
	
	
	
	public static JSONObject SyncCall(String Url, JSONObject params ) {
  		String html="";
		BasicHttpParams httpParameters = new BasicHttpParams();
		// These are 20-second connect and read timeouts; when one expires, the IOException branch
		// below produces the error object.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
        HttpConnectionParams.setSoTimeout(httpParameters, 20000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
        HttpClientParams.setRedirecting(httpParameters, true);
        HttpProtocolParams.setUserAgent(httpParameters, xrUtils.getUserAgentString());
        final cz.msebera.android.httpclient.client.HttpClient httpclient = new DefaultHttpClient(httpParameters);
        final CookieStore cookieStore = App.getInstance().GetCookieStore();
		final BasicHttpContext localContext = new BasicHttpContext();
		// Attaching the copy of the app's cookies here makes this request send the same cookies as
		// Call.
		localContext.setAttribute("http.cookie-store", cookieStore);
		
		final HttpPost httppost = new HttpPost(Url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// Every value is flattened with String.valueOf, so the number 5 becomes "5", a JSON null
		// becomes "null" and a nested object becomes its string form.
		Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object obj= params.get(key);

			nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(obj)));


		}
		xrLog.d(TAG, "post:" + params.toJSONString());
		JSONObject jsonObject;
		try {

			UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

			httppost.setEntity(reqEntity);

			try {
                HttpResponse response = httpclient.execute(httppost,localContext);

				if( response.getStatusLine().getStatusCode() == 200 ) { 
					InputStream inputStream = response.getEntity().getContent();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
					String s;

					// readLine strips line breaks, so the body is rejoined without them before it
					// is parsed as JSON.
					while ((s = bufferedReader.readLine()) != null) {
						html += s;
					}
					JSONParser parse = new JSONParser();
					// A body that is valid JSON but not an object, such as an array, fails this
					// cast and falls into the generic catch.
					jsonObject = (JSONObject) parse.parse(html);

					xrLog.d(TAG, "post reponse["+html+"]");
				}else {

					xrLog.d(TAG, "post Failed:"+String.valueOf(response.getStatusLine().getStatusCode()));
					jsonObject = errorJson(-999L, response.getStatusLine().getReasonPhrase());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// For thrown errors, state is the exception object's hashCode, a value that varies
				// between calls, and msg carries its localized message.
				jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());
			} catch (IOException e) {
				e.printStackTrace();

				jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());

			} catch (ParseException e) {
				e.printStackTrace();

				jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());
			} catch (Exception e) {
				e.printStackTrace();

				jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());
			} 
		} catch (Exception e) {
			e.printStackTrace();

			jsonObject = errorJson((long)e.hashCode(), e.getLocalizedMessage());
		} finally {
			// This runs on success and failure alike and releases the connections of this call's
			// own client.
			httpclient.getConnectionManager().shutdown();

		}

		return jsonObject;
	}

	/**
	 * Type must be exactly "post" or "get"; any other string sends nothing and never calls the
	 * handler, and a null Type makes the switch throw NullPointerException. A null Params selects
	 * the overload without parameters.
	 */
	public static void Call(final String Url, final AsyncHttpResponseHandler responseHandler, final RequestParams Params, final String Type) {
		SyncHttpClient myhttpClient = new SyncHttpClient();
		myhttpClient.setLoggingEnabled(true);
		myhttpClient.setResponseTimeout(10000);

		final CookieStore cookieStore = App.getInstance().GetCookieStore();
		myhttpClient.setCookieStore(cookieStore);

		xrLog.d(TAG, "SyncJsonPCall[" + Url + "],type[" + Type + "]");
		xrLog.d(TAG, "SyncJsonPCall dump:" + responseHandler.toString());

		switch (Type) {
		case "post":
			if (Params != null) {
				myhttpClient.post(Url, Params, responseHandler);
			} else {
				myhttpClient.post(Url, responseHandler);
			}
			break;
		case "get":
			if (Params != null) {
				myhttpClient.get(Url, Params, responseHandler);
			} else {
				myhttpClient.get(Url, responseHandler);
			}
			break;
		default:
			break;
		}
	}

	
}
