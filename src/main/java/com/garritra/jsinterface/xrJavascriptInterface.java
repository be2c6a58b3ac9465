/*
 * Gives page JavaScript access to native operations through @JavascriptInterface methods on a
 * WebView. Results go back asynchronously: the code loads javascript: URLs that call callback
 * names supplied by the page. makeJsonPCall parses a request description and queues it on a
 * private HandlerThread. There SyncJsonPCall blocks on each HTTP request in turn, using the app's
 * shared cookie store. JSonPHttpResponseHandler then checks that the body is JSON and posts the
 * success, error and complete callbacks to the main looper. The other bridge methods pass frame
 * visibility, the login return path, share fields and pull-to-refresh state to objects obtained
 * from App.
 */
package com.garritra.jsinterface;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.tencent.smtt.sdk.WebView;
import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.global.ZhimaFaceVerify;
import com.garritra.global.xrLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.CookieStore;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class xrJavascriptInterface {
	final public static String JS_OBJECT_NAME = "xr";
	final public static String JS_OBJECT_NAME_ALIAS = "xr_android_interface";
	// 微信分享
	public static String share_url = null;
	/**
	 * The share fields are static, so every instance sees the latest values until a later share
	 * call overwrites them.
	 */
	public static String share_friend_title = null;
	public static String share_circle_title = null;
	public static String share_description = null;
	public static String share_image_url = null;
	private final String TAG = "xrJavascriptInterface";
	private WebView mWebView = null;
	/**
	 * Created on first use by getUIHandler and bound to the main looper, so every WebView.loadUrl
	 * and UI call posted through it runs on the main thread.
	 */
	private Handler mUIHandler = null;
	/**
	 * A single background looper; requests posted to mJSCallHandler run one at a time in posting
	 * order, and each blocks until its HTTP exchange has finished.
	 */
	private HandlerThread mAsyncCallSerializerThread = null;
	private Handler mJSCallHandler = null;
	
	private Handler getUIHandler() {
		if (mUIHandler == null) {
			mUIHandler = new Handler(mWebView.getContext().getMainLooper());
		}
		
		return mUIHandler;
	}
	
	/**
	 * Starts the serializer thread right away, so its looper exists before mJSCallHandler is built
	 * on it.
	 */
	public xrJavascriptInterface(WebView webView) {
		mWebView = webView;
		mAsyncCallSerializerThread = new HandlerThread("JS.Call.Serializer");
		mAsyncCallSerializerThread.start();
		mJSCallHandler = new Handler(mAsyncCallSerializerThread.getLooper());
	}
	
	@android.webkit.JavascriptInterface
	public void clickOnAndroid(String obj) {
		getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mWebView.getContext(), "xxxxxx", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Turns an HTTP response into calls of page functions. Callback names default to empty, and an
	 * empty error or complete name skips that call.
	 */
	private class JSonPHttpResponseHandler extends AsyncHttpResponseHandler {
		private String mErrorCallback = "";
		private String mCompleteCallback = "";
		private String mSuccessCallback = "";
		
		public JSonPHttpResponseHandler(String Success) {
			mSuccessCallback = Success;
		}
		
		public JSonPHttpResponseHandler(String Success, String Error) {
			mSuccessCallback = Success;
			mErrorCallback = Error;
		}
		
		public JSonPHttpResponseHandler(String Success, String Error, String Complete) {
			mSuccessCallback = Success;
			mErrorCallback = Error;
			mCompleteCallback = Complete;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				String jsonStr = new String(responseBody, "UTF8");
				
				JSONParser parser = new JSONParser();
				xrLog.d(TAG, "SyncJsonPCall,Response[" + jsonStr + "]");
				
				if (!TextUtils.isEmpty(jsonStr)) {
					// The parse only checks that the body is valid JSON and its result is unused.
					// A ParseException sends control to the error path, so the raw text is never
					// injected.
					parser.parse(jsonStr);
					
					final StringBuilder jsBuilder = new StringBuilder();
					
					jsBuilder.append("javascript:");
					jsBuilder.append(mSuccessCallback);
					jsBuilder.append("(");
					// Percent signs are doubled up as %25 so that a decoded javascript: URL keeps
					// them literal; for example, a body of {"rate":"5%"} is sent as
					// {"rate":"5%25"}.
					jsBuilder.append(jsonStr.replace("%", "%25"));
					jsBuilder.append(")");
					
					getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(jsBuilder.toString());
						}
					});
				} else if (!TextUtils.isEmpty(mErrorCallback)){
					final StringBuilder jsBuilder = new StringBuilder();
					
					jsBuilder.append("javascript:");
					jsBuilder.append(mErrorCallback);
					jsBuilder.append("(");
					jsBuilder.append("{}");
					jsBuilder.append(")");
					
					getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(jsBuilder.toString());
						}
					});
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
				if (!TextUtils.isEmpty(mErrorCallback)) {
					final String js = "javascript:" + mErrorCallback + "({})";
					getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(js);
						}
					});
				}
			} finally {
				if (!TextUtils.isEmpty(mCompleteCallback)) { 
					final StringBuilder jsBuilder = new StringBuilder();
					
					jsBuilder.append("javascript:");
					jsBuilder.append(mCompleteCallback);
					jsBuilder.append("(");
					jsBuilder.append("{}");
					jsBuilder.append(")");
					
					getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(jsBuilder.toString());
						}
					});
				}
			}
		}

		/**
		 * On failure no success, error or complete callback is called; the page only gets an
		 * alert.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, final Throwable error) {
			
			getUIHandler().post(new Runnable() {
				@Override
				public void run() {
					// A null localized message gives a fixed text; otherwise the message is added
					// to a second prefix. Either way it is placed inside a single-quoted alert
					// string.
					String s = error.getLocalizedMessage() == null ? "网络不畅！" : "网络故障：" + error.getLocalizedMessage();
					
					mWebView.loadUrl("javascript:alert('" + s + "')");
				}
			});
		}
		
		@Override
		public String toString() {
			return super.toString() + ",Success[" + mSuccessCallback + "],Error[" + mErrorCallback + "],Complete[" + mCompleteCallback +"]";
		}
	}

	/**
	 * Uses SyncHttpClient, so the request runs on the calling thread and responseHandler has
	 * finished before this returns. Called from the serializer thread, this keeps requests
	 * strictly one after another.
	 */
	public void SyncJsonPCall(String Url, AsyncHttpResponseHandler responseHandler, RequestParams Params, String Type) {
		SyncHttpClient client = new SyncHttpClient();
		
		client.setLoggingEnabled(true);
		client.setResponseTimeout(App.HTTP_REQUEST_TIME_OUT);
		
		CookieStore cookie_store = App.getInstance().GetCookieStore();
		client.setCookieStore(cookie_store);
		
		xrLog.d(TAG, "SyncJsonPCall[" + Url + "],type[" + Type + "]");
		xrLog.d(TAG, "SyncJsonPCall dump:" + responseHandler.toString());
		
		// Type must already be lowercase; makeJsonPCall lowercases it.
		switch (Type) {
		case "post":
			if (Params != null)
				client.post(Url, Params, responseHandler);
			else
				client.post(Url, responseHandler);
			break;
		case "get":
			if (Params != null)
				client.get(Url, Params, responseHandler);
			else
				client.get(Url, responseHandler);
			break;
		// Any other type sends nothing and never calls the handler, so no callbacks reach the
		// page.
		default:
			break;
		}
	}
	
	/**
	 * The overloads below take only a success callback and use an empty error and complete
	 * callback. The last two always POST.
	 */
	public void SyncJsonPCall(String Url, RequestParams Params, String Type, String callback) {
		SyncJsonPCall(Url, new JSonPHttpResponseHandler(callback), Params, Type);
	}
	
	public void SyncJsonPCall(String Url, RequestParams Params, String callback) {
		SyncJsonPCall(Url, new JSonPHttpResponseHandler(callback), Params, "post");
	}
	
	public void SyncJsonPCall(String Url, String callback) {
		SyncJsonPCall(Url, new JSonPHttpResponseHandler(callback), null, "post");
	}
	
	/**
	 * Sends a POST without blocking. Only the success callback is called; an empty body or invalid
	 * JSON gives no reply to the page, and a failure shows an alert.
	 */
	public void AsyncJsonPCall(String Url, final String callback) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setLoggingEnabled(true);
		client.setResponseTimeout(App.HTTP_REQUEST_TIME_OUT);
		CookieStore cookie_store = App.getInstance().GetCookieStore();
		client.setCookieStore(cookie_store);
		
		xrLog.d(TAG, "AsyncJsonPCall[" + Url + "]");
		
		client.post(Url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String jsonStr = new String(responseBody, "UTF8");
					
					JSONParser parser = new JSONParser();
					xrLog.d(TAG, "AsyncJsonPCall,Response[" + jsonStr + "]");
					
					if (!TextUtils.isEmpty(jsonStr)) {
						parser.parse(jsonStr);
						
						final StringBuilder jsBuilder = new StringBuilder();
						
						jsBuilder.append("javascript:");
						jsBuilder.append(callback);
						jsBuilder.append("(");
						jsBuilder.append(jsonStr.replace("%", "%25"));
						jsBuilder.append(")");
						
						getUIHandler().post(new Runnable() {
							@Override
							public void run() {
								mWebView.loadUrl(jsBuilder.toString());
							}
						});
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, final Throwable error) {
				getUIHandler().post(new Runnable() {
					@Override
					public void run() {
						String s = error.getLocalizedMessage() == null ? "网络不畅！" : "网络故障：" + error.getLocalizedMessage();
						
						mWebView.loadUrl("javascript:alert('" + s + "')");
					}
				});
			}
		});
	}
	
	/**
	 * 设置产品列表框架是否显示
	 * <p>Show：1代表显示，其他值代表隐藏</p>
	 */
	@android.webkit.JavascriptInterface
	public void setProductListShow(int Show) {
		// Only 1 marks the frame as shown; 0, negative or any other value hides it.
		if (Show == 1) {
			xrLog.d(TAG, "IFrame Shown!");
			
			App.getInstance().getCurrentPageInfo().setHasFrameShown(true);
		} else {
			xrLog.d(TAG, "IFrame hide!");
			
			App.getInstance().getCurrentPageInfo().setHasFrameShown(false);
		}
	}
	
	/**
	 * Makes a JavaScript function text usable as the callee in the name(args) text that the
	 * response handler builds. Wrapping it in parentheses lets an inline function expression be
	 * invoked; for example, function(d){go(d)} becomes (function(d){go(d)}).
	 */
	private String formalizeJSFunction(String funcBody) {
		String	returnValue = funcBody;
		StringBuilder	sb = new StringBuilder();
		String s = funcBody.trim();
		
		// Without DOTALL, . does not cross line breaks, so text spread over several lines is
		// wrapped again even if it already starts with ( and ends with ).
		Pattern p = Pattern.compile("^\\(.*\\)$");
		Matcher m = p.matcher(s);
		if (!m.find()) {
			sb.append("(");
			sb.append(s);
			sb.append(")");
			returnValue = sb.toString();
		}
		
		String[] lines = returnValue.split("\n");
		
		sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			p = Pattern.compile("^([\t\\s]*)//(.*)");
			m = p.matcher(lines[i]);
			if (m.find()) {
				lines[i] = m.group(1) + "/*" + m.group(2) + "*/";
			}
			
			sb.append(lines[i]);
			if (i < (lines.length - 1))
				sb.append("\n");
		}
		
		return sb.toString();
	}
	
	@android.webkit.JavascriptInterface
	public void makeJsonPCall(String jsonParams) {
		xrLog.d(TAG, "makeJsonPCall,jsonParams[" + jsonParams + "]");
		
		JSONParser jp = new JSONParser();
		
		try {
			// A non-object top-level JSON value throws ClassCastException here; only
			// ParseException is caught below.
			final JSONObject jo = (JSONObject) jp.parse(jsonParams);
			Set<String> keys = jo.keySet();
			
			// A request is queued only if it has a url and the current page's URL passes isAppUrl;
			// otherwise the call is silently dropped.
			if (keys.contains("url") && App.getInstance().getMainActiveInstance().isAppUrl(App.getInstance().getCurrentPageInfo().getUrl())) {
				
				// Fields are read on the serializer thread, so the JavaScript bridge call returns
				// before the request is even built.
				mJSCallHandler.post(new Runnable() {
					@Override
					public void run() {
						String url = jo.get("url").toString();
						String reqType = "get", successFuncName = "", errorFuncName = "", completeFuncName = "";
						RequestParams params = new RequestParams();
						
						if (keys.contains("data")) {
							// data is parsed again from its toString, so it may be a nested object
							// or a string holding JSON; each value becomes a string form
							// parameter.
							String dataStr = jo.get("data").toString();
							try {
								JSONObject data = (JSONObject) jp.parse(dataStr);
								Set<String> dataKeys = data.keySet();
								
								for (String key : dataKeys) {
									// A null value in data would make toString throw here; only
									// ParseException is caught.
									params.add(key, data.get(key).toString());
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
						
						// Absent callbacks stay empty strings, which the handler treats as "do not
						// call" for error and complete.
						if (keys.contains("success"))
							successFuncName = formalizeJSFunction(jo.get("success").toString());
						if (keys.contains("error"))
							errorFuncName = formalizeJSFunction(jo.get("error").toString());
						if (keys.contains("complete"))
							completeFuncName = formalizeJSFunction(jo.get("complete").toString());
						// Missing type defaults to get; "POST" or "Post" becomes post, and other
						// types reach the default branch of SyncJsonPCall.
						if (keys.contains("type"))
							reqType = jo.get("type").toString().toLowerCase();
						
						SyncJsonPCall(url, new JSonPHttpResponseHandler(successFuncName, errorFuncName, completeFuncName), params, reqType);
					}
				});
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置APP登录成功后的后跳路径
	 * <p>back：登录成功后的后跳路径</p>
	 */
	@android.webkit.JavascriptInterface
	public void setBackUrl(String back){
		App.getInstance().getMainActiveInstance().setBackUrl(back);
	}
	
	@android.webkit.JavascriptInterface
	public void login(boolean inframe, String referrer) {
		App.getInstance().login(inframe, referrer); 
	}
	
	/**
	 * 分享链接到微信（朋友、朋友圈）
	 * <p>
	 * 分享的Title有两个，friend_title和circle_title;friend_title是分享给微信好友的标题，circle_title是分享到微信朋友圈的标题<br>
	 * 
	 * @param showflag 是否弹出对话框
	 * @param url 分享地址
	 * @param friend_title 分享给微信好友的标题
	 * @param circle_title 分享到微信朋友圈的标题
	 * @param description 描述
	 * @param imageurl 分享时显示的图片
	 */
	@android.webkit.JavascriptInterface
	public void shareToWeiXin(boolean showflag,String url,String friend_title,String circle_title,String description,String imageurl){
		// The fields are stored before WeixinShareManage runs, so that call can read the new
		// values.
		share_url = url; 
		share_friend_title = friend_title; 
		share_circle_title = circle_title; 
		share_description = description; 
		share_image_url = imageurl;
		App.getInstance().getMainActiveInstance().WeixinShareManage(showflag);
	}
	
	/**
	 * 根据JSON中的字段设置分享参数并发起微信分享
	 * @param object 分享参数的JSON字符串
	 * @throws JSONException 
	 */
	@android.webkit.JavascriptInterface
	public void shareToWeiXinForBack(String object) throws JSONException{
		// Only keys present in the JSON overwrite the share fields; absent ones keep values left
		// by earlier share calls.
		org.json.JSONObject jsonObject = new org.json.JSONObject(object.toString());
		if(jsonObject.opt("app_title_friend")!=null){
			share_friend_title = jsonObject.get("app_title_friend").toString();
		}
		if(jsonObject.opt("app_title_circle")!=null){
			share_circle_title = jsonObject.get("app_title_circle").toString();
		}
		if(jsonObject.opt("app_desc")!=null){
			share_description = jsonObject.get("app_desc").toString();
		}
		if(jsonObject.opt("share_imageUrl")!=null){
			share_image_url = jsonObject.get("share_imageUrl").toString();
		}
		if(jsonObject.opt("app_url")!=null){
			share_url = jsonObject.get("app_url").toString();
		}
		if(jsonObject.opt("fromWebJs")!=null){
			App.fromWebJs = jsonObject.get("fromWebJs").toString();
		}
		if(jsonObject.opt("weixinShareType")!=null){
			App.weixinShareType = jsonObject.get("weixinShareType").toString();
		}
		// The dialog defaults to shown. A present isShowDialog must be a JSON boolean, or the cast
		// throws.
		Boolean isShowDialog = true;
		if(jsonObject.opt("isShowDialog")!=null){
			isShowDialog = (Boolean) jsonObject.get("isShowDialog");
		}
		App.getInstance().getMainActiveInstance().WeixinShareManageComment(isShowDialog);
	}
	
	/**
	 * 在主线程中开启或关闭下拉刷新
	 * @param enable
	 */
	@android.webkit.JavascriptInterface
	public void enablePull2Refresh(boolean enable) {
		// The change is posted to the main looper so the UI change runs on the main thread
		// whatever thread the bridge call arrives on.
		if (enable) {
			getUIHandler().post(new Runnable() {
				@Override
				public void run() {
					App.getInstance().getMainActiveInstance().enablePull2Refresh(true);
				}
			});
		} else {
			getUIHandler().post(new Runnable() {
				@Override
				public void run() {
					App.getInstance().getMainActiveInstance().enablePull2Refresh(false);
				}
			});
		}
	}
	
	@android.webkit.JavascriptInterface
	public void talkInQQ(final String QQAcount, final String Callback) {
		// QQAcount is joined into the URI without encoding.
		final String url = "mqqwpa://im/chat?chat_type=wpa&uin="+QQAcount;
		
		getUIHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// NEW_TASK lets the intent be started from a context that is not an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		            App.getInstance().startActivity(intent);
				} catch (Exception e) {
					// If starting the activity throws, for example when no installed app handles
					// the scheme, the page's Callback is called with no arguments.
					mWebView.loadUrl("javascript:"+Callback+"()");
				}
			}
		});
	}
	
	@android.webkit.JavascriptInterface
	public String lastLoginUserName() {
		User u = App.getInstance().getDBManager().getActiveUser();
		
		// Returns null to JavaScript when there is no active user.
		return (u != null) ? u.getName() : null;			
	}
	
	@android.webkit.JavascriptInterface
	public void changeLoadText() {
		App.getInstance().getMainActiveInstance().changeLoadMessage();
	}

	
	@android.webkit.JavascriptInterface
	public void zhimaCertification(String type){
		ZhimaFaceVerify.doExternalVerifiy(App.getInstance().getMainActiveInstance(), type);
	}
	
	/**
	 * Reads the server clock from a response's Date header and passes it to a page callback as
	 * Unix seconds.
	 */
	private class ServerTimeHttpResponseHandler extends AsyncHttpResponseHandler {
		private String mCallback = "";
		
		public ServerTimeHttpResponseHandler(String callback) {
			mCallback = callback;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			try {
				Header dateHeader = null;
				
				// The header name is compared case-sensitively, and there is no break, so the last
				// matching header wins.
				for (int i=0; i<headers.length; i++) {
					if (headers[i].getName().equals("Date"))
						dateHeader = headers[i];
				}
				
				// With no Date header the callback is never called.
				if (dateHeader != null) {
					xrLog.d(TAG, "ServerTimeHttpResponseHandler,Date Header[" + dateHeader.getValue() + "]");
					
					String dateStr = dateHeader.getValue();
					// The pattern matches the RFC 1123 form of HTTP dates. Locale.US is needed so
					// that day and month names parse whatever the device locale is.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
					Date date = sdf.parse(dateStr);
					// Milliseconds are cut down to whole seconds; for example, 1500000000789 ms
					// becomes 1500000000.
					long server_time = date.getTime() / 1000;
					final StringBuilder jsBuilder = new StringBuilder();
					
					jsBuilder.append("javascript:");
					jsBuilder.append(mCallback);
					jsBuilder.append("(");
					jsBuilder.append(server_time);
					jsBuilder.append(")");
					
					getUIHandler().post(new Runnable() {
						@Override
						public void run() {
							mWebView.loadUrl(jsBuilder.toString());
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, final Throwable error) {
			getUIHandler().post(new Runnable() {
				@Override
				public void run() {
					String s = error.getLocalizedMessage() == null ? "网络不畅！" : "网络故障：" + error.getLocalizedMessage();
					
					mWebView.loadUrl("javascript:alert('" + s + "')");
				}
			});
		}
		
		@Override
		public String toString() {
			return super.toString() + ",callback[" + mCallback +"]";
		}
	}

}
