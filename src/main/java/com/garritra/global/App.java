/*
 * Serves as the process-wide Application that tracks the web login session on the native side. It
 * keeps an in-memory cookie map keyed by name@domain/path and copies cookies both ways between
 * that map and the web view CookieManager. It reads the logged-in uid from a cookie whose name
 * ends with "cookie_user_id", and UpdateSessionStatus compares that uid with the active User in
 * the local database. Profile fetches run one at a time on a HandlerThread and end in
 * SyncActiveUser. It also times background stays to force a gesture re-login, and builds the page
 * URLs. onCreate must run before nearly every other member, since it creates the cookie map,
 * database manager and handler thread.
 */
package com.garritra.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.garritra.db.User;
import com.garritra.db.xrDBManager;
import com.garritra.lock.observer.ScreenObserver;
import com.garritra.lock.view.LockPatternUtils;
import com.garritra.service.UserinfoService;
import com.garritra.ui.MainActivity;
import com.garritra.util.xrUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class App extends Application {
	private static final String TAG="xr.Application";
	/**
	 * In-memory copy of the active user; its login flag is the value isLogin reports, and Logout,
	 * WapOut, UpdateSessionStatus and SyncActiveUser all change it.
	 */
	private User mActiveUser;
	private PageInfo mCurrentPageInfo;
	private HashMap<String,String> mHistory;
	public static IWXAPI api; // IWXAPI 是第三方app和微信通信的openapi接口
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Static, and changed only inside SetIsInBackground after the observers have been told, so
	 * during those callbacks it still holds the old state.
	 */
	private static boolean mIsInBackground=false;
	private LockPatternUtils mLockPatternUtils;
	private ScreenObserver mScreenObserver;
	/**
	 * Set when the screen turns off while logged in; fireLoginIfLogout uses it once to send the
	 * user back to the main activity, then clears it.
	 */
	private boolean mLogoutWhenTimeOut = false;
	
	public static String DOUBLE_CLICK_FLAG="isDoubleClick";
	/* 设置双击的事件阈值 */
	public static long DOUBLE_CLICK_TIME_BETWEEN = 7L*24*3600*1000;
	/**
	 * 500 ms window for the short double-click check.
	 */
	public static int DOUBLE_CLICK_SHORT_TIME_CONTROL=500;
	
	// 资源压缩包的下载标志持久保存变量名
	public static String SHAREDPREFERENCES_NAME_RESOURCE_DOWN_FLAG="isDownResource";
	// 资源解压的标志持久保存变量名	
	public static String SHAREDPREFERENCES_NAME_UNZIP_FLAG="isUnzipResource";	
	// 资源版本号持久保存变量名
	public static String SHAREDPREFERENCES_RESOURCE_VERSION="resourceVersion";
	// 内置的资源包的版本号
	public static int APP_ASSETS_RESOURCE_VERSION=1;
	
	/**
	 * Key is built by getCookieKey, so cookies that share a name but differ in domain or path are
	 * separate entries; the map object is also the lock for every cookie read and write.
	 */
	private HashMap<String, Cookie> mCookies;
	/**
	 * Wall-clock milliseconds of the last cookie sync; both SyncCookies variants return it to
	 * their callers.
	 */
	private long mCookieSyncTimeStamp;

	public static final String DOMAIN="www.finapp.example";
	/**
	 * The leading dot marks the domain that session cookies are stored and matched under; only
	 * this value triggers session checks in SyncCookies2App and UpdateSessionStatus.
	 */
	public static final String DOMAIN_COOKIE=".finapp.example";
	public static final String DOMAIN_SCHEME="https";
	public static final String DOMAIN_SCHEME_LOCAL="file";
	public static final String DOMAIN_GARRITRA_FULL=DOMAIN;
	public static final String DOMAIN_GARRITRA=DOMAIN_COOKIE;
	/**
	 * Port 80 makes the URL builders leave out the port, even though the scheme is https.
	 */
	public static final int DOMAIN_PORT=80;	
	public static final int DOMAIN_PORT_LOCAL=80;	
	public static final String DOMAIN_PROTOCOL="https://";	
	public static final String DOMAIN_SPEC="://";	
	public static final String DOMAIN_PROTOCOL_LOCAL="file://";	
	public static final String DOMAIN_LOCAL="/android_asset/www.finapp.example";
	
	
	/**
	 * Page paths are appended to remoteWebBaseUrl and passed through makeRightUrl by the helpers
	 * near the end of the class.
	 */
	public static final String INDEX_PAGE="/webapp2.0/index.html";
	public static final String ACCOUNT_PAGE="/webapp2.0/account.html";
	public static final String CALL_PAGE="/webapp2.0/call.html";
	public static final String PROJECTS_PAGE="/webapp2.0/projectlist.html";
	public static final String LOGIN_PAGE="/webapp2.0/login.html";
	public static final String GOBANG_LOGIN_PAGE="/webapp2.0/gobang/login.html";
	public static final String GESTURE_UNLOCK_PAGE="/v2/gesturepwd/login_by_gesture_pwd.jso";
	public static final String RECHARGE_PAGE="/webapp2.0/recharge.html";
	public static final String USER_BASE_INFO_PAGE="/v2/member/get_base_info.jso";
	public static final String GESTURE_REGISTER_UPDATE_PAGE="/v2/gesturepwd/register_gesture_password.jso";
	public static final String IN_SESSION_PAGE="/mobile/index/in_session";
	public static final String LOGOUT_PAGE="/logout/wapout";
	public static final String CAPTCHA_PAGE="/login/api_captcha";
	
	/**
	 * Assigned first thing in onCreate; before that, getInstance and every static helper that
	 * calls it see null.
	 */
	private static App mInstance;
	
	public static App getInstance() { return mInstance; };
	
	// 广播所设计的action，用于指定加载解锁模式
	public final static String ACTION_UNLOCK_PATTERN = "android.intent.action.garritra.UNLOCK_PATTERN";
	// 使用常规模式登录的指令，当多次解锁失败后自身发送
	public final static String ACTION_USE_COMMON_LGOIN = "android.intent.action.garritra.USE_COMMON_LOGIN";
	// 输入的错误登录次数多于设定值，通知需要调整手势重新设定密码
	public final static String ACTION_FAILED_TOO_MANY_TIMES_TO_LGOIN="android.intent.action.garritra.FAILED_TOO_MANY_TIMES";
	// 退出登录，指示回到主界面，并根据具体情况进行重新初始化
	public final static String ACTION_LGOIN_RESET="android.intent.action.garritra.LOG_RESET";
	// 跟新手势密码
	public final static String ACTION_UNLOCK_PATTERN_FOR_UPDATE = "android.intent.action.garritra.UNLOCK_PATTERN_FOR_UPDATE";
	// 副线程加载指定URL
	public static final String ACTION_LOAD_URL	= "android.intent.action.garritra.LOAD_URL";
	// 是否为web端js调用
	public static String fromWebJs=null;
	// 微信分享类型
	public static String weixinShareType=null;

	/**
	 * Single toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast mToast;

	

	/**
	 * Logs each cookie's key and name with the value masked; used right after GetCookieStore
	 * builds a store.
	 */
	private void dumpCookieStore(CookieStore cookiestore) {
		List<Cookie> cookies = cookiestore.getCookies();
		if(cookies!=null && cookies.size()>0) {
			xrLog.d(TAG,"*********************CookieStore Dump***************************");
			for(Cookie cookie : cookies) {
				xrLog.d(TAG,getCookieKey(cookie));
				xrLog.d(TAG,"\t\t"+cookie.getName()+"=***");
			}
			xrLog.d(TAG,"*********************CookieStore Dump- end *********************");
		}
	}

	/**
	 * Same masked dump as above, but of the app map, read while holding its lock.
	 */
	private void dumpAppCookies() {
		synchronized (mCookies) {
			HashMap<String, Cookie> cookies = mCookies;
			if(cookies!=null && cookies.size()>0) {
				xrLog.d(TAG,"--------------------Cookie of app Dump--------------------------");
				for(Cookie cookie : cookies.values()) {
					xrLog.d(TAG,getCookieKey(cookie));
					xrLog.d(TAG,"\t\t"+cookie.getName()+"=***");
				}
				xrLog.d(TAG,"--------------------Cookie of app Dump- end --------------------");
			}
		}
	}
	
	/**
	 * Overwritten by each AsyncGetIsInSession call, so a response to an earlier request reports to
	 * the callback of the latest call.
	 */
	private LoginCallback mLoginCallback;
	private LoginView mLoginView;
	/**
	 * AsyncGetIsInSession calls onLoginSuccess when the server's state is 1 and onLoginFailed for
	 * any other state. It calls onError when the body can't be decoded or parsed, and onNetError
	 * on an HTTP failure.
	 */
	public interface LoginCallback {
		public void onNetError(int statusCode ,byte[] responseBody,Throwable error);
		public void onError(Exception e);
		public void onLoginSuccess();
		public void onLoginFailed();
	}

	/**
	 * SyncActiveUser calls PromptRegisterGesture when the synced user has no gesture password yet.
	 */
	public interface LoginView {
		public void PromptLoginWithGesture();
		public void PromptRegisterGesture();
	}

    /**
     * Response timeout in milliseconds (10 s) for both HTTP clients.
     */
    public static final int HTTP_REQUEST_TIME_OUT = 10000;

    /**
     * Builds a new BasicCookieStore on each call, copying the map under its lock, so a request
     * sees the cookies as they were when it built the store.
     */
    public CookieStore GetCookieStore() {
    	CookieStore cookieStore = new BasicCookieStore();
    	synchronized (mCookies) {
    		if(mCookies!=null) {
    			for (Cookie cookie : mCookies.values()) {
    				cookieStore.addCookie(cookie);
    			}
    		}
		}
    	dumpCookieStore(cookieStore);
    	return cookieStore;
    }
    
    /**
     * Re-entry guard for SyncActiveUser. The method also locks on this, and that lock is
     * reentrant, so the guard makes a nested call on the same thread, for example from a prompt
     * callback, return without doing anything.
     */
    private static boolean mUserSyncBlock=false;
    
    public boolean isUserSyncBlocked() {
    	return mUserSyncBlock;
    }

	/**
	 * Puts a fetched profile into the database and the in-memory user. With a user: it inserts or
	 * updates the row (keeping the stored gesture flag and resetting failures to 0), makes it
	 * active, marks it logged in and may prompt for gesture creation. With null it reloads the
	 * active user from the database and marks it logged out. Three cases are compared against the
	 * database's active user: a different user, none at all, or the same uid.
	 */
	public void SyncActiveUser(User user) {
		synchronized (this) {
			if(!mUserSyncBlock) {
				mUserSyncBlock=true;
				if(user!=null) {
					xrLog.d(TAG,"SyncActiveUser["+user.getUid()+"]");
					
					// Logging in clears any temporary gesture lockout, both in the object and in
					// its database row, before the row is read back below.
					user.setIsGestureLoginTempDisabled(false);
					mDBmanager.setUserGestureTempDiabled(user.getUid(), false);
					User userActive=mDBmanager.getActiveUser();
					
					if(userActive==null || user.getUid()!=userActive.getUid()) {
						if(userActive!=null) {
							xrLog.d(TAG,"SyncActiveUser,switch from ["+userActive.getUid()+"] to ["+user.getUid()+"]");
							
							// Example: the stored row has gesture registered = true and failed
							// times = 3, so the written row keeps true and gets 0 failures.
							User userInDB=mDBmanager.getUser(user.getUid());
							if(userInDB!=null) {
								xrLog.d(TAG,"SyncActiveUser,Update Registered["+userInDB.getIsGestureRegistered()+"],Failedtimes["+userInDB.getFailedTimes()+"]");
								user.setIsGestureRegistered(userInDB.getIsGestureRegistered());
								user.setFailedTimes(0);
								mDBmanager.updateUser(user);
							}
							else {
								ArrayList<User> users = new ArrayList<User>();
								users.add(user);
								xrLog.d(TAG,"SyncActiveUser,insert user["+user.getUid()+"]");
								mDBmanager.add(users);
							}
							// The database's active user is switched before mActiveUser is read
							// back, so the getActiveUser call below returns the new row.
							mDBmanager.setActiveUser(user.getUid());
							
							if(mActiveUser==null) {
								mActiveUser=mDBmanager.getActiveUser();
							}

							mActiveUser.setIsLogin(true);
							// This switch branch prompts whenever no gesture is registered; the
							// other two branches also check the user's prompt-canceled flag.
							if(user.getIsGestureRegistered()) {
								// 该用户已创建手势
								xrLog.d(TAG,"SyncActiveUser,user["+user.getUid()+"]  registered gesture!");
							} else {
								// 该用户未创建手势密码，提示创建
								xrLog.d(TAG,"SyncActiveUser,user["+user.getUid()+"]  need create gesture!");
								if(mLoginView!=null) mLoginView.PromptRegisterGesture();
							}
						} else {
							xrLog.d(TAG,"SyncActiveUser,new user login["+user.getUid()+"]");
							
							User userInDB=mDBmanager.getUser(user.getUid());
							if(userInDB!=null) {
								xrLog.d(TAG,"SyncActiveUser,Update Registered["+userInDB.getIsGestureRegistered()+"],Failedtimes["+userInDB.getFailedTimes()+"]");
								user.setIsGestureRegistered(userInDB.getIsGestureRegistered());
								user.setFailedTimes(0);
								mDBmanager.updateUser(user);
							}
							else {
								ArrayList<User> users = new ArrayList<User>();
								users.add(user);
								xrLog.d(TAG,"SyncActiveUser,insert user["+user.getUid()+"]");
								mDBmanager.add(users);
							}
							mDBmanager.setActiveUser(user.getUid());
							
							// When there was no active user, mActiveUser is always reloaded from
							// the row just made active.
							mActiveUser=mDBmanager.getActiveUser();
							mActiveUser.setIsLogin(true);
							if(user.getIsGestureRegistered()) {
								// 该用户已创建手势
								xrLog.d(TAG,"SyncActiveUser,user["+user.getUid()+"]  registered gesture!");
							} else {
								// 该用户未创建手势密码，提示创建
								xrLog.d(TAG,"SyncActiveUser,user["+user.getUid()+"]  need create gesture!");	
								if(!mActiveUser.getIsGestrureCreatePromptCanceled() && mLoginView!=null) mLoginView.PromptRegisterGesture();
							}
						}
					} else if(user.getUid()==userActive.getUid()) {
							xrLog.d(TAG,"SyncActiveUser,same user login["+user.getUid()+"]");
							
							User userInDB=mDBmanager.getUser(user.getUid());
							if(userInDB!=null) {
								user.setIsGestureRegistered(userInDB.getIsGestureRegistered());
								user.setFailedTimes(0);
								mDBmanager.updateUser(user);
							}
							else {
								ArrayList<User> users = new ArrayList<User>();
								users.add(user);
								mDBmanager.add(users);
							}
							if(mActiveUser==null) {
								mActiveUser=mDBmanager.getActiveUser();
							}
							mActiveUser.setIsLogin(true);

							// Uses the registration flag from the active row read before this
							// call's update.
							if(!userActive.getIsGestureRegistered() && !mActiveUser.getIsGestrureCreatePromptCanceled() && mLoginView!=null) {
								// 该用户未创建手势密码，提示创建
								mLoginView.PromptRegisterGesture();
							} 
					}
					
				} else {
					// A null user means the session ended: reload the active row from the database
					// and mark it logged out, keeping it as the account to unlock by gesture
					// later.
					mActiveUser=mDBmanager.getActiveUser();
					if(mActiveUser!=null) {
						xrLog.d(TAG,"SyncActiveUser,pre active["+mActiveUser.getUid()+"]");
						mActiveUser.setIsLogin(false);
						if(mActiveUser.getIsGestureRegistered()) {
							// 该用户已创建手势
							xrLog.d(TAG,"SyncActiveUser,pre active["+mActiveUser.getUid()+"],uname["+mActiveUser.getName()+"],registered ,prompt to login!");
						}
					}
					else {
						xrLog.d(TAG,"SyncActiveUser,no user,waiting....");
					}
					
				}
			
				// Reset only on a normal exit from the branches above.
				mUserSyncBlock=false;
			}
		}
		
	}
	
	
	/**
	 * Single-thread looper that runs UserInfoSyncRunnable jobs in order; it is created at the end
	 * of onCreate, so mSessionStatusHandler is null until then.
	 */
	private HandlerThread mSessionStatusCallSerializerThread=null;
	private Handler mSessionStatusHandler=null;
	
	/**
	 * Flags the current job and removes it from the queue. removeCallbacks only drops it if it
	 * hasn't started; a job already running still sends its request and handles the response.
	 */
	private void CancelPostAsyncRunner() {
		if(mCurrentUserInfoSyncer!=null) {
			xrLog.d(TAG,"CancelPostAsyncRunner !");
			mCurrentUserInfoSyncer.setWithdraw(true);
			mSessionStatusHandler.removeCallbacks(mCurrentUserInfoSyncer);
			mCurrentUserInfoSyncer=null;
		}
	}
	
	private UserInfoSyncRunnable mCurrentUserInfoSyncer=null;
	
	/**
	 * Static counter; each runnable takes the next number so its log lines can be told apart.
	 */
	private static int mNo=0;
	/**
	 * One profile fetch. It runs on the serializer thread, posts with the app cookies to the
	 * user-info URL and sends the result to SyncActiveUser.
	 */
	private class UserInfoSyncRunnable implements Runnable {
		private int mMyNo=0;
		private boolean mWithdrawed=false;
		
		public UserInfoSyncRunnable() {
			mMyNo=mNo++;
			mWithdrawed=false;
			xrLog.d(TAG,"UserInfoSyncRunnable New["+mMyNo+"]");
		}
		
		public void setWithdraw(boolean v) {
			mWithdrawed=true;
		}

		@Override
		public void run() {
			// SyncHttpClient blocks the serializer thread for the whole request and calls the
			// handler on that thread, so queued fetches never overlap.
			SyncHttpClient client = new SyncHttpClient();
			client.setLoggingEnabled(true);
			client.setResponseTimeout(HTTP_REQUEST_TIME_OUT);
			// The cookie snapshot is taken when the job runs, not when it was posted, so cookie
			// changes made while it waited in the queue are included.
			CookieStore cookieStore=App.this.GetCookieStore();
			
			// cookies 从app上下文获取
			client.setCookieStore(cookieStore);
			//采用Mobile标识客户端类型
			client.setUserAgent(xrUtils.getUserAgentString());
			

			xrLog.d(TAG,"AsyncGetUserInfo["+mMyNo+"]");
			client.post(remoteUserInfoUrl(), new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			    	// called when response HTTP status is "200 OK"
			    	try {
			    		String jsonStr = new String(responseBody,"UTF8");
			    		
			    		JSONParser parser=new JSONParser();
			    		Object obj=parser.parse(jsonStr);
			    		xrLog.i(TAG,"AsyncGetUserInfo["+mMyNo+"],resp["+jsonStr+"],withdrawed["+mWithdrawed+"]");
			    		JSONObject json = (JSONObject)obj;
			    		// Only state 0 carries an id. For any other state uid stays 0 and user
			    		// stays null, so the sync below takes the logged-out path.
			    		int state=Integer.parseInt(json.get("state").toString());
			    		long uid=0;
			    		if(state==0) uid=Integer.parseInt(json.get("id").toString());
			    		
			    		User user=null;
			    		
			    		// A success for the active uid that arrives while that user is logged out
			    		// builds no user, so SyncActiveUser(null) below keeps them logged out.
			    		if(!isLogin() && mActiveUser!=null && mActiveUser.getUid()==uid && state==0) {
			    			// 在获取用户信息期间，用户处于登出状态
			    			xrLog.d(TAG,"AsyncGetUserInfo responsed while user has logout! ");
			    		} else if(state==0 && (isLogin() || mActiveUser==null || (mActiveUser!=null && mActiveUser.getUid()!=uid))) {
							user=new User();
			    			user.setUid(Integer.parseInt(json.get("id").toString()));
					    	user.setName(json.get("name").toString());
					    	// Each flag is true only when its JSON value prints as "1"; any other
					    	// value gives false.
					    	user.setVip((json.get("vip").toString().equals("1"))?true:false);
					    	user.sethasTradePassword((json.get("hasTradePassword").toString().equals("1"))?true:false);
					    	user.setIsCheckedBankCard((json.get("isCheckedBankCard").toString().equals("1"))?true:false);
					    	user.setIsCheckedEmail((json.get("isCheckedEmail").toString().equals("1"))?true:false);
					    	user.setIsCheckedIdentification((json.get("isCheckedIdentification").toString().equals("1"))?true:false);
							
			    		}
				    	// The result is applied only while the main activity reports itself
				    	// visible, so mMainActiveInstance must be set; otherwise the profile is
				    	// discarded.
				    	if(App.this.mMainActiveInstance.isVisible()) {
				    		App.this.SyncActiveUser(user);
				    	} else {
				    		xrLog.d(TAG,"Mainactivity is not visible ,user info dropped.");
				    	}
			    	} catch(UnsupportedEncodingException e) {
			    		e.printStackTrace();
			    	} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			    	xrLog.d(TAG,"AsyncGetUserInfo["+mMyNo+"],onFailure");
			    }
			});
		}
	}

    /**
     * Removes any fetch still waiting before queuing a new one, so a burst of calls leaves only
     * the latest one waiting.
     */
    public void AsyncGetUserInfo() {
    	CancelPostAsyncRunner();
    	mCurrentUserInfoSyncer = new UserInfoSyncRunnable();
    	mSessionStatusHandler.post(mCurrentUserInfoSyncer);
    }


	public boolean HasCookies() {
		// False both before the map exists and when it is empty.
		return (mCookies==null || mCookies.isEmpty())?false:true;
	}
    
    public long SyncCookies(List<Cookie> cookies,String domain) {
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		xrLog.d(TAG,"sync cookies from app to cookiemanager");
		if(cookies!=null && !cookies.isEmpty() ) {
			for(int i=0;i<cookies.size();i++) {
				Cookie cookie=cookies.get(i);
				if(cookie.getDomain().equals(domain))
					cookieManager.setCookie((domain.startsWith(".")?"https://www":"https://")+domain,cookie.getName()+"="+cookie.getValue()+"; domain="+cookie.getDomain()+"; path="+cookie.getPath());
			}
			CookieSyncManager.getInstance().sync();
			if(mMainActiveInstance!=null) {
				dumpCookieManager(mMainActiveInstance,domain);
			}
			
			// The forced read-back replaces this domain's entries in the app map with what the
			// CookieManager now holds.
			SyncCookies(true,domain);
		}
		return mCookieSyncTimeStamp;
    }

    /**
     * Merges cookies for one domain into the app map and stamps the sync time. For the session
     * domain it compares the uid before and after the merge and passes both to
     * UpdateSessionStatus. Example: uid 0 before and 123 after, with no active user, starts a
     * profile fetch.
     */
    public long SyncCookies2App(Collection<Cookie> cookies,String domain) {
    	// The uid must be read before the merge, or the old and new values could not be compared.
    	long prevLoginID=getAppCookiesUID(domain);
    	
    	synchronized (mCookies) {
    		if(mCookies==null) {
    			mCookies=new HashMap<String, Cookie>();
    		}
    		xrLog.d(TAG,"SyncCookies2App:");
			if(cookies!=null && !cookies.isEmpty() ) {
				for(Cookie cookie : cookies) {
					if(cookie.getDomain().equals(domain)) {
						// An entry with the same name, domain and path is removed and replaced by
						// the new cookie object.
						if(mCookies.containsKey(getCookieKey(cookie))) {
							xrLog.d(TAG," remove redaunt cookie["+getCookieKey(cookie)+"]");
							mCookies.remove(getCookieKey(cookie));
						}
						// 保存cookie key对应的cookie对象
						mCookies.put(getCookieKey(cookie), cookie);
					}
				}
			}
			mCookieSyncTimeStamp=System.currentTimeMillis();
		}
    	
    	if(domain.equals(DOMAIN_COOKIE)) {
    		long curLoginID=getAppCookiesUID(domain);
    		UpdateSessionStatus(prevLoginID,curLoginID);
    	}
    	return mCookieSyncTimeStamp;
    }
    
    /**
     * Example: a cookie named "cookie_user_id" with domain ".finapp.example" and no path gives
     * "cookie_user_id@.finapp.example/null", because a null path is concatenated as the text
     * "null".
     */
    private String getCookieKey(Cookie cookie) {
    	String cookieKey=cookie.getName()+"@"+
				cookie.getDomain()+"/"+
				cookie.getPath();
    	return cookieKey;
    }
    
	/**
	 * Returns 0 when no cookie of the domain has a name ending in "cookie_user_id". Matching by
	 * suffix also accepts prefixed names; if several match, the last one in the map's iteration
	 * order wins.
	 */
	public long getAppCookiesUID(String domain) {
		long uid=0;
		synchronized (mCookies) {
			for(Cookie cookie : mCookies.values()) {
				if(cookie.getDomain().equals(domain) && (cookie.getName().endsWith("cookie_user_id"))) {
					uid=xrUtils.parseInteger(cookie.getValue().toString());
				}
			}
		}
		xrLog.d(TAG,"getAppCookiesUID ["+uid+"]");
		return uid;
	}

	/**
	 * Session state machine keyed on the new uid. With no active user, a positive uid starts a
	 * fetch. Uid 0 cancels any queued fetch and, if the user was logged in, syncs null. If a
	 * logged-out user's uid comes back, they are marked logged in and a fetch starts. Another uid
	 * loads that user and fetches. The same logged-in uid changes nothing.
	 */
	public void UpdateSessionStatus(long oldUid,long newUid) {
		if(mActiveUser==null) {
			if(newUid>0) {
				// 新用户，需要初始化用户信息
				xrLog.d(TAG,"UpdateSessionStatus->New user ,need to get Userinfo");
				AsyncGetUserInfo();
			}
		} else {
			if(newUid==0) {
				// 用户退出
				if(mActiveUser.getIsLogin()) {
					xrLog.d(TAG,"UpdateSessionStatus->user["+mActiveUser.getUid()+"] ,logout.....");
					CancelPostAsyncRunner();
					SyncActiveUser(null);
				} else {
					// 新退出，但是可能已经同步过用户信息,找不到异步请求（结果到来时需要判断用户登录状态，登出后结果用户信息失效）
					CancelPostAsyncRunner();
					// 状态用户登录状态和用户UID 几乎同时读取后设置，不需要同步本地用户信息
				}
			} else if(!mActiveUser.getIsLogin() && newUid==mActiveUser.getUid()) {
				// 相同用户登录
				mActiveUser.setIsLogin(true);
				xrLog.d(TAG,"UpdateSessionStatus->user["+mActiveUser.getUid()+"] ,login.....");
				AsyncGetUserInfo();
			} else if(!mActiveUser.getIsLogin() && newUid!=mActiveUser.getUid()) {
				// 不同用户登录
				xrLog.d(TAG,"UpdateSessionStatus->user["+mActiveUser.getUid()+"] switch to ["+newUid+"]");
				// If the new uid has no local row, mActiveUser stays null and the database's
				// active user is unchanged; SyncActiveUser inserts and activates the fetched
				// profile later.
				mActiveUser=null;
				mActiveUser=mDBmanager.getUser(newUid);
				if(mActiveUser!=null) {
					mDBmanager.setActiveUser(newUid);
					mActiveUser.setIsLogin(true);
				}
				AsyncGetUserInfo();
			} else if(mActiveUser.getIsLogin() && newUid==mActiveUser.getUid()) {
				xrLog.d(TAG,"user["+mActiveUser.getUid()+"] hold");
			} else if(mActiveUser.getIsLogin() && newUid!=mActiveUser.getUid()) {
				// 退出旧账户，以新用户身份登录
				xrLog.d(TAG,"logined user["+mActiveUser.getUid()+"] switch to ["+newUid+"]");
				mActiveUser=null;
				mActiveUser=mDBmanager.getUser(newUid);
				if(mActiveUser!=null) {
					mDBmanager.setActiveUser(newUid);
					mActiveUser.setIsLogin(true);
				}
				AsyncGetUserInfo();
			}
		}
	}
				
	/**
	 * Same state machine as the uid overload, but the uid is read from the web view CookieManager,
	 * and only the session domain is acted on.
	 */
	public void UpdateSessionStatus(String domain) {
		xrLog.d(TAG,"UpdateSessionStatus["+domain+"]");
		if(DOMAIN_COOKIE.equals(domain)) {
			// Reads the web view's cookies, not the app map, so this reflects what the web pages
			// last set.
			long uid=getCookieStoreUID(domain);

			if(mActiveUser==null) {
				if(uid>0) {
					// 新用户，需要初始化用户信息
					xrLog.d(TAG,"New user ,need to get Userinfo");
					AsyncGetUserInfo();
				}
			} else {
				if(uid==0) {
					// 用户退出
					if(mActiveUser.getIsLogin()) {
						xrLog.d(TAG,"user["+mActiveUser.getUid()+"] ,logout.....");
						CancelPostAsyncRunner();
						SyncActiveUser(null);
					} else {
						// 新退出，但是可能已经同步过用户信息,找不到异步请求（结果到来时需要判断用户登录状态，登出后结果用户信息失效）
						CancelPostAsyncRunner();
						// 状态用户登录状态和用户UID 几乎同时读取后设置，不需要同步本地用户信息
					}
				} else if(!mActiveUser.getIsLogin() && uid==mActiveUser.getUid()) {
					// 相同用户登录
					mActiveUser.setIsLogin(true);
					xrLog.d(TAG,"user["+mActiveUser.getUid()+"] ,login.....");
					AsyncGetUserInfo();
				} else if(!mActiveUser.getIsLogin() && uid!=mActiveUser.getUid()) {
					// 不同用户登录
					xrLog.d(TAG,"user["+mActiveUser.getUid()+"] switch to ["+uid+"]");
					mActiveUser=null;
					mActiveUser=mDBmanager.getUser(uid);
					if(mActiveUser!=null) {
						mDBmanager.setActiveUser(uid);
						mActiveUser.setIsLogin(true);
					}
					AsyncGetUserInfo();
				} else if(mActiveUser.getIsLogin() && uid==mActiveUser.getUid()) {
					xrLog.d(TAG,"user["+mActiveUser.getUid()+"] hold");
				} else if(mActiveUser.getIsLogin() && uid!=mActiveUser.getUid()) {
					// 退出旧账户，以新用户身份登录
					xrLog.d(TAG,"logined user["+mActiveUser.getUid()+"] switch to ["+uid+"]");
					
					mActiveUser=null;
					mActiveUser=mDBmanager.getUser(uid);
					if(mActiveUser!=null) {
						mDBmanager.setActiveUser(uid);
						mActiveUser.setIsLogin(true);
					}
					AsyncGetUserInfo();
				}
			}
		} else {
			xrLog.d(TAG,"UpdateSessionStatus not effect!");
		}
	}	
    
    
    

	/**
	 * Reads the CookieManager's cookie string for the domain and returns the value of the last
	 * "cookie_user_id"-suffixed name in it, or 0 when there is none.
	 */
	public long getCookieStoreUID(String domain) {
		long uid=0;
		
		// Before KitKat the sync manager is created with the main activity when one is registered,
		// and with the application otherwise.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
			if(mMainActiveInstance!=null) 
				CookieSyncManager.createInstance(mMainActiveInstance);
			else
				CookieSyncManager.createInstance(this);
		} else {
			CookieSyncManager.createInstance(this);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		String cookieGarritra = cookieManager.getCookie(domain);
		
		List<Cookie> cookies=ParseCookie(domain,cookieGarritra);
		if(cookies!=null) {
	    	for(Cookie cookie : cookies) {
	    		if(cookie.getName().endsWith("cookie_user_id")) {
					uid=xrUtils.parseInteger(cookie.getValue().toString());
	    		}
			}
		}
		
		xrLog.d(TAG,"getCookieStoreUID["+domain+"] ["+uid+"]");
		return uid;
	}
	
	/**
	 * Splits a "a=1; b=2" header into cookies carrying only a name, a value and the given domain.
	 * The regex is greedy, so "k=a=b" gives name "k=a" and value "b". A part with an empty value
	 * such as " b=" doesn't match and is skipped. Names are trimmed but values are not. Null or
	 * empty input returns null, not an empty list.
	 */
	public List<Cookie> ParseCookie(String domain,String cookieStr) {
		ArrayList<Cookie> cookies = new ArrayList<Cookie>();
		
		if(cookieStr!=null &&  !TextUtils.isEmpty(cookieStr)) {
			String[] strs = cookieStr.split(";");
			for(String s: strs) {
				Pattern p = Pattern.compile("(.+)=(.+)");
				Matcher m =p.matcher(s);
				if(m.find()) {
					String name=m.group(1).trim();
					String value=m.group(2);
					BasicClientCookie cookie = new BasicClientCookie(name,value);
					cookie.setDomain(domain);
					cookies.add(cookie);
				}
			}
		} else {
			cookies=null;
		}
		return cookies;
	}


    public String getIMEI() {
		// TelephonyManager.getDeviceId needs the phone-state permission and throws a
		// SecurityException without it.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return  tm.getDeviceId();
    }
    
	
  /**
   * Holds "N/A" until readPhoneID replaces it with the device id.
   */
  private String mPhoneID="N/A";
	public void readPhoneID() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneID = tm.getDeviceId();

	}

	private xrDBManager mDBmanager;

	/**
	 * Asks the server whether the app cookies still belong to a live session. Note that success
	 * here is state 1, while the user-info reply uses state 0. The result goes to the stored
	 * callback.
	 */
	public void AsyncGetIsInSession(LoginCallback callback) {
		mLoginCallback=callback;
		synchronized (this) {
			AsyncHttpClient client = new AsyncHttpClient();
			client.setLoggingEnabled(true);
			client.setResponseTimeout(HTTP_REQUEST_TIME_OUT);
			CookieStore cookieStore=GetCookieStore();
			client.setCookieStore(cookieStore);
			xrLog.d(TAG,"AsyncGetIsInSession");
			client.post(remoteInSessionUrl(), new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			    	// called when response HTTP status is "200 OK"
			    	try {
			    		String jsonStr = new String(responseBody,"UTF8");
			    		
			    		JSONParser parser=new JSONParser();
			    		Object obj=parser.parse(jsonStr);
			    		xrLog.d(TAG,"AsyncGetIsInSession:"+jsonStr);
			    		JSONObject json = (JSONObject)obj;
				    	if(xrUtils.parseInteger(json.get("state").toString())==1) {
				    		mLoginCallback.onLoginSuccess();
				    	} else {
				    		mLoginCallback.onLoginFailed();
				    	}
			    	} catch(UnsupportedEncodingException e) {
			    		e.printStackTrace();
			    		mLoginCallback.onError(e);
			    	} catch (ParseException e) {
						e.printStackTrace();
						mLoginCallback.onError(e);
					}
			    }
			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			    	mLoginCallback.onNetError(statusCode, responseBody, error);
			    }
			});
		}
	}
	
	/**
	 * Order matters here. mInstance comes first for the static helpers. The cookie map must exist
	 * before Logout, which locks on it. The database manager is needed before reading the active
	 * user. The handler thread comes last, so no fetch may be queued earlier in this method.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance=this;
		
		// Initializes the web engine environment behind the CookieManager and CookieSyncManager
		// classes used throughout this class.
		QbSdk.initX5Environment(mInstance, null);

		mCookies = new HashMap<String, Cookie>();
		
		// 创建手势密码处理工具
		mLockPatternUtils=new LockPatternUtils(this);
		
		mAppStatusObservers=new ArrayList<xrAppStatusObserver>();

		// The service is started before the database manager is created here.
		Intent intent = new Intent(this, UserinfoService.class);
    	startService(intent);
		
		// 同步本地数据库中的用户信息，取活跃用户
		mDBmanager = new xrDBManager(this);
		mActiveUser=mDBmanager.getActiveUser();
		
		mCurrentPageInfo=new PageInfo();
		mHistory=new HashMap<String,String>();
		
		// Every launch starts logged out: the app map and the web view's session cookies are
		// cleared, and the stored active user's flag is set false. No main activity is registered
		// yet, so the foreground task is not touched.
		Logout();
		
		// 注册屏幕监听事件，用来检测锁屏并作出对应的响应
		mScreenObserver = new ScreenObserver(this);
		mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
			
			@Override
			public void onScreenOn() {
				xrLog.d(TAG,"screen on.........");
			}
			
			@Override
			public void onScreenOff() {
				// 屏幕锁屏后登出
				if(isLogin()) {
					xrLog.d(TAG,"login to logout.....");
					Logout();
					mLogoutWhenTimeOut = true;
				}
				xrLog.d(TAG,"screen off.........");
			}
		});
		
		mSessionStatusCallSerializerThread = new HandlerThread("App.Async.Call.Serializer");  
		mSessionStatusCallSerializerThread.start();
		
		mSessionStatusHandler = new Handler(mSessionStatusCallSerializerThread.getLooper());
	}
	
	
	// 在app前后台切换的时候，处理对应的逻辑
	public void fireLoginIfLogout() {
		// Refreshes the background state first, which can itself send the user to the main
		// activity. Then, if the app is in front and a screen-off logout happened, it clears the
		// flag and resets to the main activity once.
		xrLog.d(TAG, "fireLoginIfLogout....");
		
		syncAppIsInBackground();
		if(!mIsInBackground) {
			xrLog.d(TAG, "\t\tto main act.........");
			if (mLogoutWhenTimeOut) {
				mLogoutWhenTimeOut = false;
				Logout2MainActivity();
			}
		}
	}
	
	public void ForegroundManage() {
		// Requires a registered main activity.
		mMainActiveInstance.restartForegroundTask();
	}

	public PageInfo getCurrentPageInfo() {
		// Created lazily so callers never get null, even before onCreate.
		if(mCurrentPageInfo==null) {
			mCurrentPageInfo=new PageInfo();
		}
		return mCurrentPageInfo;
	}
	
	@Override
	public void onTerminate() {
		Logout();
		mDBmanager.closeDB();
		super.onTerminate();
	}
	
	public void setLoginView(LoginView v) {
		mLoginView=v;
	}
	
	/**
	 * Public and set from outside; ForegroundManage, SetIsInBackground, getBackUrl, setBackUrl and
	 * the fetch runnable dereference it without a check, so it must be set before they run.
	 */
	public MainActivity mMainActiveInstance;
	
	public void setMainActiveInstance(MainActivity m) {
		mMainActiveInstance=m;
	}
	
	public MainActivity getMainActiveInstance() {
		return mMainActiveInstance; 
	}
	
	public void RefreshMainActiveWebView() {
		if(mMainActiveInstance!=null) {
			mMainActiveInstance.RefreshWebView();
		}
	}
	
	private List<xrAppStatusObserver> mAppStatusObservers;
	
	public boolean RegisterAppStatusObserver(xrAppStatusObserver observer) {
		// Returns false only before onCreate has created the list; duplicates are allowed and each
		// one is notified.
		boolean ret=false;
		if(mAppStatusObservers!=null) {
			mAppStatusObservers.add(observer);
			ret=true;
		}
		return ret;
	}

	public boolean UnRegisterAppStatusObserver(xrAppStatusObserver observer) {
		boolean ret=false;
		if(mAppStatusObservers!=null) {
			// List.remove removes the first equal entry and returns whether one was found.
			ret=mAppStatusObservers.remove(observer);
		}
		return ret;
	}
	
	
	
	public LockPatternUtils getLockPatternUtils() {
		return mLockPatternUtils;
	}
	
	private static long isLoginReqNo = 0;
	
	
	// App是否移动到后台
	public boolean GetIsInBackground() {
		return mIsInBackground;
	}
	
	/**
	 * Runs only on a real change. Going to the background cancels the foreground task, stamps the
	 * time and notifies observers. Coming back restarts the task and notifies observers; then,
	 * while the flag still says background, it checks the elapsed time. Example: away 6 minutes,
	 * 360,000 ms > 300,000 ms, so a logged-in user is sent to the main activity.
	 */
	public void SetIsInBackground(boolean value) {		
		synchronized(this) {
			if(value!=mIsInBackground) {
				if(!mIsInBackground) {
					mMainActiveInstance.cancleForegroundTask();
					mSwitch2BackgroundTimeStamp=System.currentTimeMillis();
					xrLog.i(TAG,"切换到后台，当前时间["+mSwitch2BackgroundTimeStamp+"]");
					for(xrAppStatusObserver observer : mAppStatusObservers) {
						observer.onForeground2Background();
					}
				} else {
					mMainActiveInstance.restartForegroundTask();
					xrLog.i(TAG,"切换到前台，当前时间["+System.currentTimeMillis()+"]");

					for(xrAppStatusObserver observer : mAppStatusObservers) {
						observer.onBackground2Foreground();
					}

					 if(getFireGestureUnlockNecessity() && isLogin()) {
						 Logout2MainActivity();
				    }
				}
				// The flag changes after the checks above, so getFireGestureUnlockNecessity still
				// sees the app as in the background.
				mIsInBackground=value;
			}
		}
	
	}
	
	private long mSwitch2BackgroundTimeStamp;
	/**
	 * 5*60*1000 = 300,000 ms, five minutes.
	 */
	private final long INTERVAL_IN_BACKGROUND_FOR_FIRE_GESTURE=5*60*1000;
	

	public boolean getFireGestureUnlockNecessity() {
		boolean ret;
		long curTime=System.currentTimeMillis();
		xrLog.i(TAG,"当前时间["+curTime+"],切换到后台时间["+mSwitch2BackgroundTimeStamp+"],差["+(curTime-mSwitch2BackgroundTimeStamp)+"]"
				  +",阈值["+INTERVAL_IN_BACKGROUND_FOR_FIRE_GESTURE+"],后台标记["+mIsInBackground+"]");
		
		// The comparison is strict: exactly 300,000 ms gives false. It can only be true while the
		// background flag is still set.
		if(GetIsInBackground() && curTime-mSwitch2BackgroundTimeStamp>INTERVAL_IN_BACKGROUND_FOR_FIRE_GESTURE) {
			ret=true;
		} else {
			ret=false;
		}
		return ret;
	}

    public boolean syncAppIsInBackground() {
        // The app counts as in front only when a running process with the package's name has
        // IMPORTANCE_FOREGROUND.
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        // A null process list counts as background and returns before SetIsInBackground, so the
        // stored state is left as it was.
        if (processInfos == null) {
        	return true;
        }
        boolean isInBackground=true;
        for(ActivityManager.RunningAppProcessInfo process: processInfos) {
        	if(process.processName.equals(packageName) && process.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        		// 前端app
        		isInBackground=false;
        		break;
        	}
        }

		xrLog.i(TAG,"测试后台状态["+isInBackground+"]");
		
		// 更新为当前状态
		SetIsInBackground(isInBackground);
		
        return isInBackground;
    }
    

	
	
	// 用户是否登录
	public boolean isLogin() {
		// False when there is no active user; otherwise the active user's in-memory login flag.
		boolean ret=false;
		if(mActiveUser==null) {
			xrLog.d(TAG,"no active user,no login");
			ret=false;
		} else {
			xrLog.d(TAG,"Activeuser is login?["+mActiveUser.getIsLogin()+"]");
			ret=mActiveUser.getIsLogin(); 
		}
		return ret;
	}
	
	public void WapOut() {
		// Unlike Logout, this clears only the app map and the login flag; the web view's cookies
		// are left in place.
		xrLog.d(TAG,"Clear>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		
		synchronized (mCookies) {
			if(mCookies!=null) mCookies.clear();
		}
		
		if(mActiveUser!= null) {
			mActiveUser.setIsLogin(false);
		}
	}
	
	// 用户登出
	public void Logout() {
		// Clears the app map and removes only the web view's session cookies, so persistent
		// cookies survive. It also marks the active user logged out without changing which user is
		// active.
		xrLog.d(TAG,"Logout>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		
		if(mMainActiveInstance!=null) mMainActiveInstance.cancleForegroundTask();
		
		synchronized (mCookies) {
			if(mCookies!=null) mCookies.clear();
		}
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager=CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        CookieSyncManager.getInstance().sync();
		
		if(mActiveUser!= null) {
			mActiveUser.setIsLogin(false);
		}
	}
	
	// 手势是否被临时禁用
	public boolean isGestureTemporaryDisabled() {
		// With no active user this reports disabled.
		boolean ret=true;
		if(mActiveUser!=null) {
			ret=mActiveUser.getIsGestureLoginTempDisabled();
		}
		return ret;
	}
	
	/**
	 * Changes only the in-memory object; SyncActiveUser is what writes this flag to the database.
	 */
	public void setGestureTemporaryDisabled(boolean v) {
		if(mActiveUser!=null) {
			xrLog.d(TAG,"setGestureTemporaryDisabled["+v+"]");
			mActiveUser.setIsGestureLoginTempDisabled(v);
		}
	}
	
	// 是否通知在首页创建手势密码
	public boolean isGestureCreationTempDisabled() {
		// With no active user, creation prompts count as disabled.
		boolean ret=true;
		if(mActiveUser!=null) {
			ret=mActiveUser.getIsGestrureCreatePromptCanceled();
		}
		return ret;
	}
	
	public void setGestureCreationTempDisabled(boolean v) {
		if(mActiveUser!=null) {
			mActiveUser.setIsGestrureCreatePromptCanceled(v);
			xrLog.d(TAG,"setGestureCreationTempDisabled["+v+"]");
		}
	}
	
	public boolean isGestureUnlockReady(){
		boolean ret=false;
		
		// Reads the database's active row rather than mActiveUser, so a registration saved through
		// the database manager is seen even if the in-memory copy lags.
		User userActive=mDBmanager.getActiveUser();
		if(userActive!=null && userActive.getIsGestureRegistered()) {
			ret=true;
			xrLog.d(TAG,"手势状态["+true+"]");
		} else {
			xrLog.d(TAG,"手势状态["+false+"]");
		}
		
		return ret;
	}
	
	
	public List<xrAppStatusObserver> geAppStatusObservers() {
		// Lazily creates the list, so iterating the result never hits null.
		if(mAppStatusObservers==null) mAppStatusObservers = new ArrayList<xrAppStatusObserver>();
		return mAppStatusObservers;
	}
	
	
    public xrDBManager getDBManager() {
		return mDBmanager;
    }
    
    public void showToast(CharSequence message) {
		// The first call creates a centered short toast; later calls change its text and show it
		// again.
		if (mToast == null) {
			mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(message);
		}
		mToast.show();
	}

	public static boolean isApkDebugable() {
        Context context=App.getInstance();
	    // Any failure, including a null context before onCreate, is caught and reported as not
	    // debuggable.
	    try {
	        ApplicationInfo info= context.getApplicationInfo();
	        return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0; 
	    } catch(Exception e) {}
	    return false;
    }

	/**
	 * Copies every app-map cookie of the domain into the web view CookieManager after removing its
	 * session cookies. The cookie's own domain, such as ".finapp.example", is used as the URL,
	 * unlike SyncCookies, which builds an https URL. Does nothing when the map is null.
	 */
	public void SyncCookies2Webview(android.app.Activity context,String domain) {
		// 启动同步 通过当前正在交互的网页交换cookie来更新；
		if(mCookies!=null) {
			xrLog.v(TAG,"SyncCookies2Webview======================>");
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeSessionCookie();
			
			synchronized (mCookies) {
				if(!mCookies.isEmpty()) {
					for(Cookie cookie : mCookies.values()) {
						if(cookie.getDomain().equals(domain)) {
							cookieManager.setCookie(cookie.getDomain(),cookie.getName()+"="+cookie.getValue()+"; domain="+cookie.getDomain()+"; path="+cookie.getPath());
							xrLog.v(TAG,"\t\t\t"+ getCookieKey(cookie));
						}
					}
				}
				// flush exists from Lollipop on and writes the cookies to storage; earlier
				// versions rely on the CookieSyncManager sync below.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { 
				    cookieManager.flush(); 
				} 
			}
			
			CookieSyncManager.getInstance().sync();
			
			xrLog.v(TAG,"SyncCookies2Webview   dump===============>");
			dumpCookieManager(context,domain);
		}
	}

	/**
	 * Writes only the first app cookie whose domain and name both match, and keeps the web view's
	 * session cookies, so other cookies are left as they were.
	 */
	public void SyncSomeCookies2Webview(android.app.Activity context,String domain,String cookieName) {
		// 启动同步 通过当前正在交互的网页交换cookie来更新；
		if(mCookies!=null) {
			xrLog.v(TAG,"SyncSomeCookiesWebview["+cookieName+"]======================>");
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			
			synchronized (mCookies) {
				if(!mCookies.isEmpty()) {
					for(Cookie cookie : mCookies.values()) {
						if(cookie.getDomain().equals(domain) && cookie.getName().equals(cookieName)) {
							cookieManager.setCookie(cookie.getDomain(),cookie.getName()+"="+cookie.getValue()+"; domain="+cookie.getDomain()+"; path="+cookie.getPath());
							xrLog.v(TAG,"\t\t\t"+ getCookieKey(cookie));
							break;
						}
					}
				}
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) { 
				    cookieManager.flush(); 
				} 
			}
			
			CookieSyncManager.getInstance().sync();
			
			xrLog.v(TAG,"SyncSomeCookie2Webview   dump===============>");
		}
	}
	
	
	
    public String getBackUrl() {
    	// Both back-URL accessors delegate to the main activity and need it registered.
    	return mMainActiveInstance.getBackUrl();
    }
    
    public void setBackUrl(String url) {
    	mMainActiveInstance.setBackUrl(url);
    }
    
    public void login(boolean inframe, String referrer) {
    	// Login is requested by resetting to the main activity with the referrer.
    	Logout2MainActivity(referrer);
    }
    
	public void Logout2MainActivity() {
		// Passes an empty referrer.
		Logout2MainActivity("");
	}
	public void Logout2MainActivity(String referrer) {
		// Sends an implicit ACTION_LGOIN_RESET intent with CLEAR_TOP and a "Referrer" extra
		// through the main activity; it does nothing when no main activity is registered.
		if(mMainActiveInstance!=null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_LGOIN_RESET);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Referrer", referrer);
			mMainActiveInstance.startActivity(intent);		
		}
    }
	
	// get app cache folder
	//				App ext cache folder	(path: <external storage>/Android/data/<package>/cache/)
	//				App int cache folder (path: /data/data/<package>/cache/)
	public static String getAppCacheFolder() {
		// getExternalCacheDir returns null when external storage is unavailable; the null
		// dereference below is caught and leads to the internal cache dir.
		File appCacheFolder= getInstance().getApplicationContext().getExternalCacheDir();
		
		try {
			if(!appCacheFolder.exists()) appCacheFolder.mkdirs();
			if(!appCacheFolder.canWrite()) appCacheFolder=null;
		} catch(Exception e) {
			appCacheFolder=null;
		}
		
		if(appCacheFolder==null) {
			appCacheFolder=getInstance().getApplicationContext().getCacheDir();
		}
		
		return appCacheFolder.getAbsolutePath();
	}

	// get app files folder	(path: <external storage>/Android/data/<package>/files/), falls back to the cache folder
	public static String getAppFilesFolder() {
		// Same fallback as the cache folder: external files dir if it exists or can be created and
		// is writable, otherwise the internal cache dir.
		File appFilesFolder = getInstance().getApplicationContext().getExternalFilesDir(null);
		
		try {
			if(!appFilesFolder.exists()) appFilesFolder.mkdirs();
			if(!appFilesFolder.canWrite()) appFilesFolder=null;
		} catch(Exception e) {
			appFilesFolder=null;
		}
		
		if(appFilesFolder==null) {
			appFilesFolder=getInstance().getApplicationContext().getCacheDir();
		}
		
		return appFilesFolder.getAbsolutePath();
	}

	public static String getLocalWebBaseFolder() {
		return getAppFilesFolder()+"/"+"assets"+"/"+DOMAIN;
	}
	public static String getLocalWebBaseUrl() {
		URI localWebBaseURI;
		try {
			localWebBaseURI = new URI(App.localWebScheme(),null,App.localWebDomain(),App.localWebServerPort(),null,null,null);
			return localWebBaseURI.toURL().toString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// Returned only if building the URI or URL throws.
		return "http://127.0.0.1:"+App.localWebServerPort();
	}
	
	public static String getWebBaseUrl() {
		return !hasValidLocalWeb()?("https://"+App.remoteWebDomain())+(App.remoteWebServerPort()==80?"":(":"+String.valueOf(App.remoteWebServerPort()))) : getLocalWebBaseUrl();
	}
	
	/**
	 * Maps a page URL to the local copy when one exists, otherwise to a remote URL. A URL with no
	 * host or the top domain as host is rebased on remoteWebDomain; any other host keeps its own
	 * host and port. Raw path, query and fragment are appended unchanged. Returns null if building
	 * a URI throws.
	 */
	public static String makeRightUrl(String originalURL) {
		String fullFileUrl=null;
		String scheme = null;
		String host = "";
		int port = -1;
		String path="";
		String query="";
		String fragment="";
		
		URI originalURI;
		try {
			// If parsing fails, the defaults above stay: host "" and empty path, query and
			// fragment.
			originalURI = new URI(originalURL);
			scheme = originalURI.getScheme();
			host=originalURI.getHost();
			port=originalURI.getPort();
			path=originalURI.getRawPath();
			query=originalURI.getRawQuery();
			fragment=originalURI.getRawFragment();
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		String pathOnFilesystem = path;
		
		String localFolder = getLocalWebBaseFolder();
		
		URI localFileUri;
		URI remoteFileUri;
		try {
			localFileUri = new URI(App.localWebScheme(),null,getLocalWebBaseFolder(),localWebServerPort()==80?-1:localWebServerPort(),path,query,fragment);
			// path, query and fragment are raw (already escaped): appended as they are, not quoted again
			String rest = (path == null ? "" : path) + (query == null ? "" : "?" + query) + (fragment == null ? "" : "#" + fragment);
			if(host==null || host.equals(remoteWebTopDomain())) {
				remoteFileUri = new URI(new URI(App.remoteWebScheme(),null,App.remoteWebDomain(),remoteWebServerPort()==80?-1:remoteWebServerPort(),null,null,null) + rest);
			} else {
				remoteFileUri = new URI(new URI(App.remoteWebScheme(),null,host,port,null,null,null) + rest);
			}
			File fileToCheck = new File(localFolder+pathOnFilesystem);
			// The local file is used only when local web content is enabled and the file exists
			// under the local folder.
			if(App.hasValidLocalWeb() && fileToCheck.exists()) {
				fullFileUrl=localFileUri.toString();
				xrLog.i(TAG,"makerightUrl from ["+originalURL+"] to ["+fullFileUrl+"]");
			} else {
				fullFileUrl=remoteFileUri.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fullFileUrl;
	}
	
	public static boolean hasValidLocalWeb() {
		// Always false, so every local/remote choice in this class resolves to the remote values.
		return false;
	}
	
	public static int localWebServerPort() {
		// 80, the same as the remote port.
		int port=DOMAIN_PORT_LOCAL;
		if(hasValidLocalWeb()) {
			
		}
		
		return port;
	}
	
	public static int remoteWebServerPort() {
		return DOMAIN_PORT;
	}
	
	public static String localWebDomain() {
		return hasValidLocalWeb()?DOMAIN_LOCAL:DOMAIN;
	}

	public static String remoteWebDomain() {
		return DOMAIN;
	}
	
	public static String localWebScheme() {
		return hasValidLocalWeb()?DOMAIN_SCHEME_LOCAL:DOMAIN_SCHEME;
	}

	public static String remoteWebScheme() {
		return DOMAIN_SCHEME;
	}
	
	public static String remoteWebBaseUrl() {
		return (DOMAIN_PROTOCOL+App.remoteWebDomain())+(App.remoteWebServerPort()==80?"":(":"+String.valueOf(App.remoteWebServerPort())));
	}

	public static String remoteWebTopDomain() {
		return DOMAIN_COOKIE;
	}
	public static String remoteUserInfoUrl() {
		return remoteWebBaseUrl()+App.USER_BASE_INFO_PAGE;
	}
	
	public static String remoteInSessionUrl() {
		return remoteWebBaseUrl()+App.IN_SESSION_PAGE;
	}
	
	public static String remoteProjectListUrl() {
		return remoteWebBaseUrl()+App.PROJECTS_PAGE;
	}
	
	public static String projectListUrl() {
		String url=remoteProjectListUrl();
		return makeRightUrl(url);
	}

	public static String mainPageUrl() {
		String url=remoteWebBaseUrl()+App.INDEX_PAGE;
		return makeRightUrl(url);
	}
	public static String accountPageUrl() {
		String url=remoteWebBaseUrl()+App.ACCOUNT_PAGE;
		return makeRightUrl(url);
	}
	public static String callUrl() {
		String url=remoteWebBaseUrl()+App.CALL_PAGE;
		return makeRightUrl(url);
	}
	public static String loginUrl() {
		String url=remoteWebBaseUrl()+App.LOGIN_PAGE;
		return makeRightUrl(url);
	}
	public static String mainPageUrlRedirect() {
		String url=remoteWebBaseUrl();
		return makeRightUrl(url);
	}
	public static String gestureUnlockUrl() {
		String url=remoteWebBaseUrl()+App.GESTURE_UNLOCK_PAGE;
		return makeRightUrl(url);
	}
	public static String gestureRegisterUpdateUrl() {
		String url=remoteWebBaseUrl()+App.GESTURE_REGISTER_UPDATE_PAGE;
		return makeRightUrl(url);
	}
	
	
	
	public static final String androdAdvDescriptionUrlBase="https://www.finapp.example/2.0/images/client/ad/";
	public static final String androdAdvDescriptionFileName="advdescription.xml";
	public static final String androidVersionUrlBase="https://www.finapp.example/";
	public static final String androidVersionFileName="android_version.xml";
	public static final String DEFAULT_ADV_SHOW_KEY="true";
	/**
	 * Advertisement display time in milliseconds (4.5 s).
	 */
	public static final int DEFAULT_ADV_SHOW_TIME=4500;
	// 手势后台多久时间需要重新登录的默认值
	public static final int DEFAULT_FOREGROUND_LONG_TIME=15*60*1000;
	
	/**
	 * Returns true when the map is empty or the web view holds no cookies for the domain.
	 * Otherwise it returns false if any app cookie of the domain lacks an identical key in the web
	 * view set. Parsed web view cookies have no path, so their keys end in "/null" and only app
	 * cookies with a null path can match.
	 */
	public boolean IsCookieSync(android.app.Activity context, String domain) {  
		Boolean isSync=true;
		if(mCookies!=null && mCookies.size()>0) {
			synchronized (mCookies) {
				CookieSyncManager.createInstance(context);
				CookieManager cookieManager=CookieManager.getInstance();
				String cookieGarritra = cookieManager.getCookie(domain); 
				if(!TextUtils.isEmpty(cookieGarritra)){
					HashMap<String, Cookie> storeCookies=ParseCookiesToHashMap(domain,cookieGarritra);
					if(storeCookies.size()>0 && mCookies!=null && mCookies.size()>0) {
						for(Cookie cookie : mCookies.values()) {
							if(cookie.getDomain().equals(domain) && !storeCookies.containsKey(getCookieKey(cookie))) {
								xrLog.d(TAG,"IsCookieSync ["+getCookieKey(cookie)+"] missed!");
								isSync=false;
							}
						}
					}
				}
			}
		}
		return isSync;
	}
    
	/**
	 * Same parsing as ParseCookie but keyed by getCookieKey, so a repeated name keeps the last
	 * value; null or empty input returns null.
	 */
	public HashMap<String, Cookie> ParseCookiesToHashMap(String domain,String cookieStr) {
		HashMap<String, Cookie> cookies = new HashMap<String, Cookie>();
		
		if(cookieStr!=null &&  !TextUtils.isEmpty(cookieStr)) {
			String[] strs = cookieStr.split(";");
			for(String s: strs) {
				Pattern p = Pattern.compile("(.+)=(.+)");
				Matcher m =p.matcher(s);
				if(m.find()) {
					String name=m.group(1).trim();
					String value=m.group(2);
					BasicClientCookie cookie = new BasicClientCookie(name,value);
					cookie.setDomain(domain);
					cookies.put(getCookieKey(cookie),cookie);
				}
			}
		} else {
			cookies=null;
		}
		return cookies;
	}	

	
	public void dumpCookieManager(android.app.Activity context,String domain) {
    }		
	
	/**
	 * Checks the exact key with the literal "/null" path, so only a cookie named exactly
	 * "cookie_user_id" with no path counts. The prefixed names accepted by getAppCookiesUID don't.
	 */
	public boolean IsAppHasUserIDCookie(String domain) {
		boolean ret=false;
		// cookie_user_id@<domain>/null
		String key="cookie_user_id@"+domain+"/"+null;
		xrLog.d(TAG,"IsAppHasUserIDCookie["+key+"]");
		synchronized (mCookies) {
			if(mCookies!=null && mCookies.containsKey(key)) {
				ret=true;
			}
			xrLog.d(TAG,ret?"yes!":"no!");
		}
		return ret;
	}
	
	public void addCookie(String name,String value) {
		// Adds a session-domain cookie with no path; an existing entry with the same key is kept,
		// not overwritten.
		BasicClientCookie cookie = new BasicClientCookie(name,value);
		cookie.setDomain(DOMAIN_COOKIE);
		String key=getCookieKey(cookie);
		synchronized (mCookies) {
			if(!mCookies.containsKey(key)) {
				mCookies.put(key, cookie);
			}
		}
	}
	
	
	/**
	 * Collects the matches first and removes them afterwards, because removing while iterating
	 * values() would throw ConcurrentModificationException. Callers hold the map's lock.
	 */
	private void clearCookiesByDomain(String domain) {
		ArrayList<Cookie> cookiesNeedRemove = new ArrayList<Cookie>();
		if(mCookies!=null) {
			for(Cookie cookie : mCookies.values()) {
				if (cookie.getDomain().equals(domain)) {
					cookiesNeedRemove.add(cookie);
				}
			}
			if(cookiesNeedRemove.size()>0) {
				for(Cookie cookie : cookiesNeedRemove) {
					mCookies.remove(getCookieKey(cookie));
				}
			}
		}
	}
	
	
	/**
	 * Reads the CookieManager with the same URL form SyncCookies writes with (a dotted domain gets
	 * www) and puts each parsed cookie into the map. An empty result leaves the map unchanged; the
	 * caller holds the lock.
	 */
	private void MergeCookies(CookieManager manager,String domain) {
		String domainx;
		if(domain.startsWith(".")) {
			domainx="https://"+"www"+domain;
		} else {
			domainx="https://"+domain;
		}
		
		String cookieGarritra = manager.getCookie(domainx);
		
	
		if(!TextUtils.isEmpty(cookieGarritra)){
			if(mCookies==null) {
				mCookies = new HashMap<String, Cookie>();
			}
			xrLog.d(TAG,"MergeCookies:"+domain);
			List<Cookie> cookies=ParseCookie(domain,cookieGarritra);
			if(cookies!=null && !cookies.isEmpty()) {
				for(Cookie cookie : cookies) {
					if(mCookies.containsKey(getCookieKey(cookie))) {
						xrLog.d(TAG," remove redaunt cookie["+getCookieKey(cookie)+"]");
						mCookies.remove(getCookieKey(cookie));
					}
					// 保存cookie key对应的cookie对象
					mCookies.put(getCookieKey(cookie), cookie);
				}
			}
	    }
	}
	
	
	// cookieManager 中的cookie 同步到 app
	public void SyncCookies(boolean force,String domain) {
		// Without force the copy is skipped whenever the app map already has any cookie, for any
		// domain.
		if(!force) {
			if(HasCookies()) {
				return;		// app已经有cookies数据
			}
		}
		
		xrLog.d(TAG,"Synccookies from Cookiemanager to App["+domain+"]");
		CookieSyncManager.createInstance(App.this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		synchronized (mCookies) { 
			// Clearing before merging makes this domain's entries an exact copy of the web view's;
			// if the web view has none, the domain ends with no cookies in the app map.
			if(mCookies!=null) clearCookiesByDomain(domain);
			MergeCookies(cookieManager,domain);
		}
		
		dumpAppCookies();
		mCookieSyncTimeStamp=System.currentTimeMillis();		
	}
	
}
