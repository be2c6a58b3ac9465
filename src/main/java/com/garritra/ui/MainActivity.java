package com.garritra.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.tencent.smtt.export.external.interfaces.HttpAuthHandler;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.garritra.R;
import com.garritra.global.AdvertisementDescriptionXmlParser;
import com.garritra.global.AndroidBug5497Workaround;
import com.garritra.global.App;
import com.garritra.global.Md5Check;
import com.garritra.global.UpdateManager;
import com.garritra.global.VersionDescriptionXmlParser;
import com.garritra.global.XmlObject;
import com.garritra.global.ZhimaFaceVerify;
import com.garritra.global.xrAppStatusObserver;
import com.garritra.global.xrLog;
import com.garritra.global.xrUIHandler;
import com.garritra.jsinterface.xrJavascriptInterface;
import com.garritra.lock.observer.ScreenObserver;
import com.garritra.lock.pattern.CreateGesturePasswordActivity;
import com.garritra.lock.pattern.GuideGesturePasswordActivity;
import com.garritra.lock.pattern.LockPatternManagerActivity;
import com.garritra.lock.pattern.UnlockGesturePasswordActivity;
import com.garritra.net.DownloadLoadImageThread;
import com.garritra.util.xrUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity implements App.LoginView, xrAppStatusObserver {

    private final static String TAG = "xr.MainActivity";

    /**
     * Created in onCreate. The splash steps, RefreshWebView and Navigate2 post their runnables to
     * it, so those run on its looper thread and not on the caller's thread.
     */
    xrUIHandler mUiHandler;

    private xrJavascriptInterface mJsInterface;

    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them to decide
     * how to react to the login, gesture-unlock, gesture-creation and gesture-manager screens.
     */
    private static final int LOGIN_ACTIVITY_REQ_CODE = 10;
    private static final int GESTURE_LOGIN_ACTIVITY_REQ_CODE = 20;
    private static final int GESTURE_CREATE_ACTIVITY_REQ_CODE = 30;
    private static final int GESTURE_MANAGE_ACTIVITY_REQ_CODE = 40;

    /**
     * Request code for the single-Uri file chooser started by the openFileChooser overloads.
     * REQUEST_SELECT_FILE below serves the Uri[] path used by onShowFileChooser.
     */
    private static final int FILECHOOSER_RESULTCODE   = 1000;
    private static final int DOWNLOAD_ERROR           = 5;
    /**
     * Pending callback from an openFileChooser call. It is held until the chooser returns, and
     * onActivityResult nulls it after delivering a result, so each callback is answered once.
     */
    private ValueCallback<Uri> mUploadMessage;
    public static final int REQUEST_SELECT_FILE = 1010;
    /**
     * Pending callback from onShowFileChooser. A newer request first answers any older one with
     * null before replacing it.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Static daemon timer created in onCreate and cancelled in onDestroy. ForegroundTask instances
     * are scheduled on it, and no task can be scheduled once it is cancelled.
     */
    public static Timer mTimer;

    ImageButton weixin_circle_button;
    ImageButton weixin_friend_button;
    ImageButton copy_share_url_button;
    ImageButton weixin_circle_button_general;
    ImageButton weixin_friend_button_general;
    ImageButton copy_share_url_button_general;
    RelativeLayout weixin_friend_layout;
    RelativeLayout weixin_circe_layout;
    RelativeLayout weixin_share_cancle_textlayout;
    RelativeLayout weixin_share_cancle_textlayout_general;
    TextView boldTextView;
    private ImageView qrImageView;

    private static MainActivity mInstance;

    /**
     * Set by onKeyDown while the back key auto-repeats and cleared by onKeyUp. It decides whether
     * the key release navigates back or cancels the pending exit.
     */
    private static Boolean mLongPressFlag = false;
    private boolean mShowGestureWhenLogin = true;
    private static boolean mServiceflag =false;
    /**
     * True during the short window after a first back press. A second press inside that window
     * counts as a double press.
     */
    private static Boolean mClickFlag = false;

    private long mLastBackKeyPressTime = 0;
    private static long mCurrentTime;
    public static int quitTextFlag = 0;

    /**
     * Pixel sizes of the QR code and of its centre logo. getScreenInfo sets both from the display
     * height, and Create2DCode calls it before encoding, so both are set before the share dialog
     * reads them.
     */
    private static int mQRImageSize;
    private static int mLogolImageSize;

    /**
     * Holds the advertisement extra as a string. Only the exact text "true" turns the
     * advertisement on, and a missing extra leaves it null, which every check treats as off.
     */
    static String mShowAdvertise = "false";
    /**
     * Channel name resolved in onCreate from manifest meta-data and preferences. onPageStarted
     * appends it as the c parameter to register pages that lack one.
     */
    public static String mChannelName;

    RelativeLayout mErrorLayout;
    Button mRefreshButton;
    ImageView mRefreshView;
    private WebView mErrorWebView;
    private WebView mRefreshableView;
    /**
     * One-shot request set by onReceivedError. ShowWebView reads it to swap between the main
     * container and the error layout, then clears it.
     */
    private boolean mShowErrorView = false;
    private boolean mIsInErrorState;
    /**
     * Becomes true in onStop and false in onResume, so it tracks whether the activity is in the
     * stopped state.
     */
    private boolean mIsNotVisible;
    /**
     * onResume checks this and reloads the page, then clears it on every resume.
     */
    private boolean mHasPendingRefresh = false;
    /**
     * Set when the user swipes to refresh and cleared in onPageFinished. onProgressChanged shows
     * the swipe spinner only while it is true, so loads started by other means show just the
     * progress bar.
     */
    private boolean mFreshlayoutShowFlag = false;
    private ScreenObserver mScreenObserver;
    private View mMainContainer;
    private X5ObserWebView mMainWebView;

    /**
     * Main-looper handler built lazily by getUIHandler. It is separate from mUiHandler and is used
     * by setBackUrl.
     */
    private Handler mUIHandler;

    /**
     * Static current idle task. A cancelled TimerTask can never be scheduled again, so
     * restartForegroundTask cancels this one and schedules a fresh instance.
     */
    static TimerTask mForegroundTask;
    /**
     * Milliseconds the advertisement stays up before ShowWebView runs, unless the skip button is
     * pressed first. It comes from the launching intent, with App.DEFAULT_ADV_SHOW_TIME as the
     * default.
     */
    private int mShowAdvertiseTime = App.DEFAULT_ADV_SHOW_TIME;

    /**
     * Listeners are called in registration order. The first one that returns true stops the others
     * and also the rest of the calling callback.
     */
    ArrayList<PageStatusListener> mPageStatusListeners;

    private RelativeLayout mLoadAnimLayout;
    private AnimationDrawable animationDrawable;
    private ImageView loadAnimView;
    TextView mLoadAnimTextView;

    private RelativeLayout mLogoLayout;
    private ProgressDialog mProgressDialog;
    private PopupWindow mPopupWindow;

    private RelativeLayout mAdvLayout;
    ImageView mAdvImageView;
    private Button mSkipAdvButton;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Records whether the current page allows pull-to-refresh. The scroll callback re-enables the
     * swipe layout at the top only while this is true, and onPageStarted sets it back to true for
     * every new page.
     */
    public static boolean isPullFresh = true;

    /**
     * mShowAction slides the main container in from one full width to the right over 300 ms.
     * mHiddenAction fades the splash layouts out over 500 ms.
     */
    TranslateAnimation mShowAction;
    AlphaAnimation mHiddenAction;
    ProgressBar mProgressBar;

    /**
     * True when the login page was reached from call.html. After a successful gesture unlock the
     * web view then returns to mLoginOriginUrl instead of going back in history.
     */
    boolean mIsLoginFromOrigion = false;

    /**
     * Flipped to true the first time forceLayoutWebview sees the main web view visible. From then
     * on that method does nothing.
     */
    private boolean mForceReLayoutWebviewTriggered = false;

    View generalPopupView;
    View popupView;
    /**
     * Back-key target used by onKeyUp. "goback" means browser history, an empty string means the
     * main page, and anything else is loaded as a URL. shouldOverrideUrlLoading clears it on every
     * navigation.
     */
    public String mBackUrl = "";

    /**
     * mIsNotVisible starts false, so this returns true before the first onStop and after each
     * onResume.
     */
    public boolean isVisible() {
        return !mIsNotVisible;
    }

    /**
     * Cancels only the current task and leaves the shared timer running, so startForegroundTask
     * can schedule a new one.
     */
    public void cancleForegroundTask(){
        if(mTimer!=null&&mForegroundTask!=null){
            mForegroundTask.cancel();
            xrLog.e(TAG,"mForegroundTask cancle:"+(System.currentTimeMillis()/1000));
        }
    }

    /**
     * Builds a new task each time because a cancelled one cannot be rescheduled. The first run and
     * every repeat both wait DEFAULT_FOREGROUND_LONG_TIME, and mTimer must already exist from
     * onCreate.
     */
    public void startForegroundTask(){
        xrLog.e(TAG,"mForegroundTask start:"+(System.currentTimeMillis()/1000));
        mForegroundTask = new ForegroundTask();
        mTimer.schedule(mForegroundTask,App.DEFAULT_FOREGROUND_LONG_TIME,App.DEFAULT_FOREGROUND_LONG_TIME);
    }

    /**
     * Called on every touch-down and key press, so the timer's delay measures time since the last
     * user interaction.
     */
    public void restartForegroundTask(){
        cancleForegroundTask();
        startForegroundTask();
        xrLog.e(TAG,"mForegroundTask restart:"+(System.currentTimeMillis()/1000));
    }

    /**
     * Runs on the Timer's background thread, which is why the page reload is posted to the web
     * view. While logged out it fires every period and does nothing. After a logout it cancels
     * itself until the next interaction restarts it.
     */
    public class ForegroundTask extends TimerTask{
        @Override
        public void run() {
        	xrLog.e(TAG,"foreground is run by:"+(System.currentTimeMillis()/1000));
            if(App.getInstance().isLogin()){
                // With a gesture pattern ready, the user is sent to the unlock screen. Without
                // one, the current page is reloaded so it reflects the logged-out session.
                if(App.getInstance().isGestureUnlockReady()){
                	App.getInstance().Logout();
                	FireGestureAuth();
                }else{
                	App.getInstance().Logout();
                	mMainWebView.post(new Runnable() {
                        @Override
                        public void run() {
                        	mMainWebView.reload();
                        }}); 
                }
                
                cancleForegroundTask();
            }
        }
    }

    public static MainActivity getInstance(){
        return mInstance;
    }

    /**
     * Only ACTION_DOWN restarts the idle timer, so a whole gesture counts once. The rest matches
     * the default Activity dispatch: the window gets the event first, and onTouchEvent runs only
     * if the window does not consume it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(ev.getAction()==MotionEvent.ACTION_DOWN){
            restartForegroundTask();
        }
        if(getWindow().superDispatchTouchEvent(ev)){
            return true;
        }else{
          return  onTouchEvent(ev);
        }
    }
    /**
     * Marks the activity as hidden and has App record that the app may now be in the background.
     */
    @Override
    protected void onStop() {
        xrLog.d(TAG,"onStop["+this.getIntent().toString()+"]");
        super.onStop();
        mIsNotVisible = true;
        App.getInstance().syncAppIsInBackground();
    }

    /**
     * App.fireLoginIfLogout runs on each resume. A refresh queued while hidden is then performed
     * through RefreshWebView, which posts a reload, and the flag is cleared whether or not a
     * refresh was queued.
     */
    @Override
    protected void onResume() {
        xrLog.d(TAG, "onResume[" + this.getIntent().toString() + "]");
        mIsNotVisible = false;
        super.onResume();

        if(App.getInstance().getFireGestureUnlockNecessity()){

        }
        App.getInstance().fireLoginIfLogout();

        if(mHasPendingRefresh){
            RefreshWebView();
        }

        mHasPendingRefresh = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only records that the web view has been visible once. It changes no layout itself.
     */
    private void forceLayoutWebview(){
        if(!this.mForceReLayoutWebviewTriggered){
            int visibility = this.mMainWebView.getVisibility();
            if(visibility == View.VISIBLE){
                this.mForceReLayoutWebviewTriggered = true;
            }
        }
    }

    private static String pageReferr = null;

    /**
     * Has two modes. When onReceivedError has requested the error view, it shows either the error
     * layout or the main container based on mIsInErrorState and consumes the request. Otherwise it
     * restores the status bar, fades out whichever splash layout is still visible, frees its
     * bitmap, and shows the main container unless an error or a retry is pending. For example,
     * after a clean splash: the logo fades, is set GONE and released, the container becomes
     * VISIBLE, and it slides in.
     */
    private void ShowWebView(){

        xrLog.d(TAG, "ShowWebView,errorState[" + this.mIsInErrorState + "]");
        if(this.mShowErrorView) {

            if (this.mIsInErrorState == false) {
                mMainContainer.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                this.mShowErrorView = false;
            } else {
                mErrorLayout.setVisibility(View.VISIBLE);
                mMainContainer.setVisibility(View.GONE);
                this.mShowErrorView = false;
            }
        }else {
            showStatusBar();
            boolean isSwitchFromOthers = false;
            if (mLogoLayout.getVisibility() == View.VISIBLE) {
                mLogoLayout.startAnimation(mHiddenAction);
                mLogoLayout.setVisibility(View.GONE);

                // mMainViewHide is set by onReceivedError. If the first load failed during the
                // splash, leaving the splash goes straight to the error layout instead of the
                // blank page.
                if (mMainViewHide) {
                    if (mMainContainer.getVisibility() == View.VISIBLE) {
                        mMainContainer.setVisibility(View.GONE);
                    }
                    mErrorLayout.setVisibility(View.VISIBLE);
                }

                releaseImageView(mLogoLayout);

                isSwitchFromOthers = true;
            }
            if (mAdvLayout.getVisibility() == View.VISIBLE) {
                mAdvLayout.startAnimation(mHiddenAction);
                mAdvLayout.setVisibility(View.GONE);

                if (mMainViewHide) {
                    if (mMainContainer.getVisibility() == View.VISIBLE) {
                        mMainContainer.setVisibility(View.GONE);
                    }
                    mErrorLayout.setVisibility(View.VISIBLE);
                }

                releaseImageView(mAdvLayout);

                isSwitchFromOthers = true;
            }
            // The container is shown only when no error page is flagged, no retry reload is half
            // done, and no load error has hidden it.
            if (mErrorPageShowFlag == false && mProgressHalf == false && mMainViewHide == false) {
                mMainContainer.setVisibility(View.VISIBLE);
            }

            // The slide-in plays only when leaving a splash layout, so the many ShowWebView calls
            // from onPageStarted do not animate the page again.
            if (isSwitchFromOthers) {
                mMainContainer.startAnimation(mShowAction);
            }
        }

        forceLayoutWebview();
    }

    /**
     * Accepts either an ImageView or a layout holding one tagged "imgview". Only a BitmapDrawable
     * is recycled; any other drawable is left untouched.
     */
    private void releaseImageView(View view){
        ImageView imgView = null;
        if(!(view instanceof ImageView))
        {
        	imgView = (ImageView) view.findViewWithTag("imgview");
        }
        else
        {
        	imgView = (ImageView)view;
        }

        if (imgView != null) {
            Drawable drawbleInst = imgView.getDrawable();
            if (drawbleInst != null && drawbleInst instanceof BitmapDrawable) {
                Bitmap bmpNeedToRecycle = ((BitmapDrawable) drawbleInst).getBitmap();
                if (bmpNeedToRecycle != null) {
                    bmpNeedToRecycle.recycle();
                }
                // The view's image is cleared right after recycling, so the view never draws the
                // recycled bitmap.
                imgView.setImageBitmap(null);
                System.gc();


            }
        }
    }

    /**
     * Clears the full-screen and layout flags that onCreate set for the splash, so normal pages
     * get the status bar back.
     */
    public void showStatusBar() {
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        this.getWindow().setAttributes(attrs);
    }

    /**
     * Sets only FLAG_FULLSCREEN. showStatusBar also removes the two layout flags that onCreate
     * added.
     */
    public void hideStatusBar(){
        WindowManager.LayoutParams attrs = this.getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        this.getWindow().setAttributes(attrs);
    }

    /**
     * Builds the whole screen in this order: window flags, content view, share dialogs, idle
     * timer, view lookups, web view configuration and first load, channel resolution,
     * advertisement image, animations, the splash timer, and finally registration with App.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        xrLog.d(TAG,"onCreate["+this.getIntent().toString()+"]");
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the title and full-screen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        hideStatusBar();
        setContentView(R.layout.activity_main);

        AndroidBug5497Workaround.assistActivity(this);

        //load share menu layout
        popupView = getLayoutInflater().inflate(R.layout.share_menu_dialog,null);
        generalPopupView = getLayoutInflater().inflate(R.layout.share_menu_dialog_general,null);

        // Timer(true) is a daemon timer, so it does not keep the process alive. The first idle
        // check is scheduled here, before any touch can restart it.
        mForegroundTask = new ForegroundTask();
        mTimer = new Timer(true);
        mTimer.schedule(mForegroundTask,App.DEFAULT_FOREGROUND_LONG_TIME,App.DEFAULT_FOREGROUND_LONG_TIME);

        initState();

        mUiHandler = new xrUIHandler(this);

        mPageStatusListeners = new ArrayList<PageStatusListener>();

        // These buttons live in the two inflated share layouts rather than in the activity view,
        // so they are looked up on popupView and generalPopupView.
        weixin_circle_button = (ImageButton)popupView.findViewById(R.id.weixin_circle_button);
        weixin_friend_button = (ImageButton)popupView.findViewById(R.id.weixin_friend_buttton);
        copy_share_url_button = (ImageButton)popupView.findViewById(R.id.copy_share_url_button);

        weixin_circle_button_general = (ImageButton)generalPopupView.findViewById(R.id.weixin_circle_button_general);
        weixin_friend_button_general = (ImageButton)generalPopupView.findViewById(R.id.weixin_friend_buttton_general);
        copy_share_url_button_general = (ImageButton)generalPopupView.findViewById(R.id.copy_share_url_button_general);

        weixin_share_cancle_textlayout = (RelativeLayout)popupView.findViewById(R.id.weixin_share_cancle_textlayout);
        weixin_share_cancle_textlayout_general = (RelativeLayout)generalPopupView.findViewById(R.id.weixin_share_cancle_textlayout_general);
        boldTextView = (TextView)popupView.findViewById(R.id.text1);
        TextPaint tp = boldTextView.getPaint();
        tp.setFakeBoldText(true);

        qrImageView = (ImageView)popupView.findViewById(R.id.qr_image);

        // All eight share controls use WeixinShareListener, which tells them apart by view id.
        weixin_circle_button.setOnClickListener(new WeixinShareListener());
        weixin_friend_button.setOnClickListener(new WeixinShareListener());
        copy_share_url_button.setOnClickListener(new WeixinShareListener());
        weixin_share_cancle_textlayout.setOnClickListener(new WeixinShareListener());

        weixin_circle_button_general.setOnClickListener(new WeixinShareListener());
        weixin_friend_button_general.setOnClickListener(new WeixinShareListener());
        copy_share_url_button_general.setOnClickListener(new WeixinShareListener());
        weixin_share_cancle_textlayout_general.setOnClickListener(new WeixinShareListener());

        xrLog.d(TAG,"Thredid:"+String.valueOf(mUiHandler.getLooper().getThread().getId()));

        loadAnimView = (ImageView) findViewById(R.id.load_anim);
        mLoadAnimLayout = (RelativeLayout) findViewById(R.id.load_anim_layout);
        mLoadAnimTextView = (TextView) findViewById(R.id.load_anim_textview);
        mLogoLayout = (RelativeLayout) findViewById(R.id.logoLayout);

        mMainWebView = (X5ObserWebView) findViewById(R.id.webview);
        mMainContainer = (RelativeLayout) findViewById(R.id.mainrefreshableviewcontainer);
        mAdvLayout = (RelativeLayout) findViewById(R.id.load_view);

        mErrorLayout = (RelativeLayout) findViewById(R.id.error_layout);

        mSkipAdvButton = (Button) super.findViewById(R.id.skipButton);
        mRefreshView = (ImageView) findViewById(R.id.error_imageView);
        mRefreshButton = (Button) findViewById(R.id.refresh_button);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0 to 100 progress values passed to onProgressChanged.
        mProgressBar.setMax(100);

        Intent intent = getIntent();
        // The extras come from SplashActivity. A missing string gives null, which the
        // advertisement checks treat as off; a missing int falls back to the default show time.
        mShowAdvertise = intent.getStringExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_KEY);
        mShowAdvertiseTime = intent.getIntExtra(SplashActivity.BUNDLE_ETRA_SHOW_ADV_TIME_KEY,App.DEFAULT_ADV_SHOW_TIME);

        if(this.mShowErrorView){
        }

        mMainWebView.getSettings().setJavaScriptEnabled(true);
        mJsInterface = new xrJavascriptInterface(mMainWebView);

        // The same bridge object is exposed under two JavaScript names, so pages can use either
        // one.
        mMainWebView.addJavascriptInterface(mJsInterface, "xr");
        mMainWebView.addJavascriptInterface(mJsInterface, "xr_android_interface");

        mMainWebView.setWebViewClient(new XRWebViewClient());
        mMainWebView.setWebChromeClient(new WebViewChromClient());
        mMainWebView.setDownloadListener(new MyWebViewDownLoadListener());
        mMainWebView.getSettings().setDomStorageEnabled(true);

        // Appends the app's suffix to the stock user agent rather than replacing it.
        mMainWebView.getSettings().setUserAgentString(mMainWebView.getSettings().getUserAgentString() + xrUtils.getUserAgentString());

        mMainWebView.setVerticalScrollBarEnabled(false);
        mMainWebView.setHorizontalScrollBarEnabled(false);

        // Cache settings are applied before the first loadUrl, so the main page load already uses
        // them.
        initCacheSettings();
        mMainWebView.loadUrl(App.mainPageUrl());

        try{

            String pkName = this.getApplicationContext().getPackageName();

            ApplicationInfo appInfo = this.getApplicationContext().getPackageManager()
                    .getApplicationInfo(pkName, PackageManager.GET_META_DATA);

            // A missing meta-data key makes toString throw, which lands in the catch and sets the
            // error channel name.
            Object AppChannelName = appInfo.metaData.get("BaiduMobAd_CHANNEL");
            mChannelName = AppChannelName.toString();
            if(mChannelName!=null){
                preferences = getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

                // If the manifest carries this fixed default channel, a channel stored earlier
                // under "appChannel" takes priority. Any other manifest channel is written to
                // preferences whenever the stored value is missing or different. For example,
                // manifest "A" with stored "B" rewrites the preference to "A" and uses "A".
                if(mChannelName.equals("xinrongcaifu")){
                    String localChannel = preferences.getString("appChannel", null);
                    if(localChannel!=null){
                        mChannelName = localChannel;
                    }
                }else{
                    String localChannel = preferences.getString("appChannel", null);
                    if(localChannel==null||(localChannel!=null&&!localChannel.equals(mChannelName))){
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("appChannel", mChannelName);
                        editor.commit();
                    }

                }

            }else{
                mChannelName = "garritraNoc";
            }
        }catch (Exception e){
            // Any failure while reading the package meta-data or preferences leaves a fixed error
            // channel name instead of a null one.
            e.printStackTrace();
            mChannelName = "garritraErr";
        }


        mAdvImageView = (ImageView) findViewById(R.id.advImageView);
        UpdateManager updateManager = new UpdateManager(this);
        updateManager.startgetxml();

        // The advertisement bitmap is loaded now, so it is already in place when the splash timer
        // swaps the advertisement layout in.
        if (mShowAdvertise != null && mShowAdvertise.equals("true")) {
            getAdvertiseImage();
        }

        // Both animations are built before the delayed runnable below uses them.
        this.mHiddenAction = new AlphaAnimation(1.0F,0.0F);
        mHiddenAction.setDuration(500);

        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,1.0F,
                Animation.RELATIVE_TO_SELF,0.0F,
                Animation.RELATIVE_TO_SELF,0.0F,
                Animation.RELATIVE_TO_SELF,0.0F);
        mShowAction.setDuration(300);

        // After 1500 ms the splash either swaps the logo for the advertisement and calls
        // ShowWebView after mShowAdvertiseTime, or calls ShowWebView at once. For example, with an
        // advertisement time of 3000, the page appears 4500 ms after onCreate unless the skip
        // button is pressed.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mShowAdvertise != null && mShowAdvertise.equals("true")) {

                    mLogoLayout.startAnimation(mHiddenAction);
                    mLogoLayout.setVisibility(View.GONE);
                    mAdvLayout.setVisibility(View.VISIBLE);
                    mAdvLayout.startAnimation(mShowAction);

                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ShowWebView();

                        }
                    }, mShowAdvertiseTime);

                } else {
                    ShowWebView();

                }
            }
        }, 1500);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.green, R.color.gesture_stroke, R.color.blue);
        // Sets the flag first so onProgressChanged also drives the swipe spinner during this
        // reload.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mFreshlayoutShowFlag = true;
                mMainWebView.reload();
            }
        });

        // Exit action that a long back press schedules. onKeyUp cancels it through mTimeHandler if
        // the key is released within 1800 ms.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                exit();
            }
        };

        // Lets the user leave the splash early. The skip button appears when the page reaches 100%
        // during the splash.
        mSkipAdvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowWebView();
            }
        });

        // From here on, App can call back into this activity for login-status, user-ID and gesture
        // prompts.
        App.getInstance().RegisterAppStatusObserver(this);
        App.getInstance().setLoginView(this);
        App.getInstance().setMainActiveInstance(this);

        // Both screen callbacks are empty. The observer is stopped in onDestroy.
        this.mScreenObserver = new ScreenObserver(this);
        this.mScreenObserver.requestScreenStateUpdate(new ScreenObserver.ScreenStateListener() {
            @Override
            public void onScreenOn() {

            }

            @Override
            public void onScreenOff() {

            }
        });
        // Pull-to-refresh is allowed only when the page is scrolled to the very top and the page
        // has not turned it off through enablePull2Refresh.
        mMainWebView.setOnScrollChangedCallback(new X5ObserWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int l, int t) {
                if(t == 0){
                    if(isPullFresh == true){
                        mSwipeRefreshLayout.setEnabled(true);
                    }
                }else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
    }

    /**
     * The translucent status-bar flag exists only from API 19, so older devices skip it.
     */
    private void initState() {
        //4.4及以上开启透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)  {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    /**
     * If a listener returns true from onPageStarted, the wapout check is skipped. If it returns
     * true from onPageFinished, the session update and the super call in onProgressChanged are
     * skipped.
     */
    public interface PageStatusListener{
        //return true to stop passing the event to the remaining listeners
        public boolean onPageStarted(WebView view, String url, Bitmap favicon);
        public boolean onPageFinished(WebView view, String url);
    }

    /**
     * Cancels the static timer, so restartForegroundTask must not run after this, because
     * scheduling on a cancelled Timer throws IllegalStateException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMainWebView.destroy();
        this.mScreenObserver.stopScreenStateUpdate();
        mTimer.cancel();
    }

    /**
     * Counts advertisement lookup attempts. As an instance field, it keeps its value between
     * calls.
     */
    int imageFindCountFlag = 0;
    /**
     * Needs API 16 for setBackground. The loop runs only while the advertisement list is non-empty
     * and the version file's show_adv entry is "true". Each pass picks a random entry and accepts
     * it only if the cached PNG's MD5 matches; otherwise it starts a download for a later launch.
     * Picks can repeat, and attempts are capped at the list size: with 3 entries the counter goes
     * 0 and 1, and the method returns on the third miss when it reaches 2.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void getAdvertiseImage() {
        String advDescFilePath = App.getInstance().getFilesDir().getPath() + "/" + App.androdAdvDescriptionFileName;
        String versionAndroidFilePath = App.getInstance().getFilesDir().getPath() + "/" + App.androidVersionFileName;

        File advDescFile = new File(advDescFilePath);
        File versionAndroidFile = new File(versionAndroidFilePath);

        if (advDescFile.exists()) {
            ArrayList<XmlObject> advList = new ArrayList<XmlObject>();
            HashMap versionMap = new HashMap();
            try {
                advList = AdvertisementDescriptionXmlParser.parseXml(App.androdAdvDescriptionFileName);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            // A missing version file leaves versionMap empty, so show_adv is absent and no
            // advertisement is chosen.
            if(versionAndroidFile.exists()){
                try {
                    versionMap = VersionDescriptionXmlParser.parseXml(App.androidVersionFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            while(advList.size() > 0 && "true".equals(versionMap.get("show_adv"))){
                Random random = new Random();
                int imageId = random.nextInt(advList.size());
                String imageName = advList.get(imageId).getImage_name();

                this.mAdvImageView.setBackground(null);
                try {
                    String advPicPath = this.getExternalCacheDir().getPath() + "/" + imageName + ".png";
                    // A missing cached file makes md5sum throw, and the catch starts the same
                    // download.
                    if (Md5Check.md5sum(advPicPath).equals(advList.get(imageId).getImage_md5())) {
                        	Bitmap bm = BitmapFactory.decodeFile(advPicPath);
                        mAdvImageView.setImageBitmap(bm);

                        return;
                    } else {
                        xrLog.e(TAG, "image is not correct!");
                        //load again
                        DownloadLoadImageThread downloadimage=new DownloadLoadImageThread(this.getExternalCacheDir().getPath(),advList.get(imageId).getImage_url(),
                                imageName,advList.get(imageId).getImage_md5());
                        downloadimage.start();
                    }
                }catch (Exception e){
                    xrLog.e(TAG, "image is not exit!");
                    //load again
                    DownloadLoadImageThread downloadimage=new DownloadLoadImageThread(this.getExternalCacheDir().getPath(),advList.get(imageId).getImage_url(),
                            imageName,advList.get(imageId).getImage_md5());
                    downloadimage.start();
                }

                if(this.imageFindCountFlag == advList.size() - 1){
                    return;
                }else{
                    this.imageFindCountFlag++;
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * The login item toggles state: when logged in it logs out and reloads, otherwise FireAuth
     * picks gesture or normal login.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        int id = item.getItemId();

        if(id == R.id.action_settings){
            Intent settingActivity = new Intent();
            settingActivity.setClass(this.getApplicationContext(),SettingsActivity.class);
            this.startActivity(settingActivity);
            handled = true;
        } else if (id == R.id.action_login) {
            App app = App.getInstance();
            if (app.isLogin()) {
                app.Logout();
                
                mMainWebView.reload();
            } else {
                
                this.FireAuth();
            }

        }
        handled = handled ? handled : super.onOptionsItemSelected(item);

        return handled;

    }


    /**
     * Dispatches results from the activities started with the request codes above. Login, gesture
     * and manager results decide which page the web view shows next; chooser results are handed to
     * the waiting web-view callback.
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){

        xrLog.d(TAG,"onActivityResult,requestCode["+requestCode+"],resultCode["+resultCode+"]");
        switch(requestCode){

            case LOGIN_ACTIVITY_REQ_CODE:{
                // RESULT_FIRST_USER counts as a successful login. Any other result logs out; the
                // page reloads in both cases.
                if(resultCode == RESULT_FIRST_USER){

                    mMainWebView.reload();
                }else{
                    App.getInstance().Logout();
                    mMainWebView.reload();
                }
            }
            break;

            case GESTURE_LOGIN_ACTIVITY_REQ_CODE:{
                switch(resultCode){
                    // After a successful unlock, a referrer URL from the result wins. Otherwise,
                    // from the login page the web view returns to the call.html origin, steps back
                    // one entry, or opens the main page when there is no history. If the page that
                    // last started was the login page, it reloads instead.
                    case UnlockGesturePasswordActivity.UNLOCK_SUCCESS:
                        String url = "";
                        if(data!=null){
                            url = data.getStringExtra(UnlockGesturePasswordActivity.UNLOCK_GENSTURE_PASSWORD_REFERRER);
                        }

                        if(url!=null&&url.length()>0){
                            url = App.makeRightUrl(url);
                            if(url!=null&&url.length()>0){
                                mMainWebView.loadUrl(url);
                            }
                        }else{
                        	
                            if(mMainWebView.getUrl().endsWith("/webapp2.0/login.html")) {
                            	if(mMainWebView.canGoBack() ){
                            		if(mIsLoginFromOrigion){
                            			xrLog.v(TAG, "is  LoginFromAccount..........");
                            			mMainWebView.loadUrl(mLoginOriginUrl);
    									mIsLoginFromOrigion = false;
                            		}else{
                            			xrLog.v(TAG, "not LoginFromAccount..........");
                            			mMainWebView.goBackOrForward(-1);
                            		}                            		
    								
    							 }else{
    								 xrLog.v(TAG, "load Mainpage");
    								 mMainWebView.loadUrl(App.mainPageUrl());
    							 }                      	                          
                            	}else if(pageReferr.indexOf("login.html") > 0){
                            		mMainWebView.reload();
                            	}
                        }

                    break;

                    case UnlockGesturePasswordActivity.UNLOCK_FAILED_TOO_MANY_TIMES:{
                        mMainWebView.loadUrl(App.loginUrl());
                    }
                    break;

                    // Cancelling turns off gesture prompts until a non-login URL is loaded, and
                    // reloads the page unless it is already the login page.
                    case UnlockGesturePasswordActivity.UNLOCK_CANCELED:{
                        App.getInstance().setGestureTemporaryDisabled(true);

                        if (!mMainWebView.getUrl().endsWith("/webapp2.0/login.html")) {
                            mMainWebView.reload();
                        }

                    }
                    break;

                    case UnlockGesturePasswordActivity.UNLOCK_TO_MANAGER:{

                        this.FireGestureManager();
                    }
                    break;

                    // Choosing the normal login also disables gesture prompts temporarily, so
                    // opening the login page does not bring the unlock screen straight back.
                    case UnlockGesturePasswordActivity.UNLOCK_USE_COMMON_LOGIN:{
                        App.getInstance().setGestureTemporaryDisabled(true);
                        mMainWebView.loadUrl(App.loginUrl());
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            case GESTURE_CREATE_ACTIVITY_REQ_CODE:{
                switch (resultCode){
                    default:
                        break;
                }
            }
            break;

            case GESTURE_MANAGE_ACTIVITY_REQ_CODE:{
                switch(resultCode){
                    // Result code 20 from the manager disables gesture prompts and opens the
                    // normal login page.
                    case 20:{
                        App.getInstance().setGestureTemporaryDisabled(true);
                        mMainWebView.loadUrl(App.loginUrl());
                    }
                    break;

                    default:
                        break;
                }
            }
            break;


        	// A cancelled chooser or one with no data still delivers null, so the web view is not
        	// left waiting. The callback is then dropped.
        	case FILECHOOSER_RESULTCODE:
                if (null == mUploadMessage) return;
                Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                break;

            // The Uri[] callback exists only on API 21 and later. parseResult turns the result
            // code and intent into the array, or null if cancelled.
            case REQUEST_SELECT_FILE:
                if (this.uploadMessage == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return ;
                if(requestCode == REQUEST_SELECT_FILE && this.uploadMessage != null){

                    this.uploadMessage.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(resultCode,data)
                    );
                    this.uploadMessage = null;
                }
                break;
        	
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onForeground2Background() {

    }

    @Override
    public void onBackground2Foreground() {

    }

    /**
     * On login, the user is asked to create a pattern if none is ready. On logout, a ready pattern
     * brings up the unlock screen.
     */
    @Override
    public void onLoginStatusChanged(boolean newstatus, boolean oldstatus) {
        if(newstatus){
            mShowGestureWhenLogin = true;
            if(!App.getInstance().isGestureUnlockReady()){
                this.FireGestureCreation();
            }

        }else if(!newstatus && App.getInstance().isGestureUnlockReady()){
            this.FireGestureAuth();
        }
    }

    /**
     * Clears the stored pattern because it belonged to the previous user. If someone is logged in,
     * the user is asked to create a new one.
     */
    @Override
    public void onUserIDChanged(String oldUID) {
        App.getInstance().getLockPatternUtils().clearLockPattern();
        xrLog.d(TAG,"onUserIDChanged ["+oldUID+"],is login?[" + App.getInstance().isLogin()+"]");
        if(App.getInstance().isLogin()){
            this.FireGestureCreation();
        }

    }

    private void FireGestureManager(){
        Intent managerActivity = new Intent();
        managerActivity.setClass(this, LockPatternManagerActivity.class);
        this.startActivityForResult(managerActivity, GESTURE_MANAGE_ACTIVITY_REQ_CODE);
    }

    /**
     * Gesture login needs both the "lockpatternswitcher" setting, which defaults to false, and a
     * registered pattern for the active user; otherwise the login page is loaded.
     */
    private void FireAuth(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLockpatternTrunedOn = sharedPreferences.getBoolean("lockpatternswitcher", false);

        if(isLockpatternTrunedOn && App.getInstance().getLockPatternUtils().acitveUserHasLockPatternRegistered()){
            this.FireGestureAuth();
        }else{
            this.FireCommonAuth();
        }

    }

    private void FireCommonAuth(){
        mMainWebView.loadUrl(App.loginUrl());
    }

    private void FireGestureAuth(){
        FireGestureAuth("");
    }

    /**
     * Does nothing while gesture prompts are temporarily disabled, or while an unlock screen
     * already exists, so unlock screens never stack. The referrer travels to the unlock activity
     * and comes back in its result for onActivityResult to load.
     */
    private void FireGestureAuth(String referrer){
        if(!App.getInstance().isGestureTemporaryDisabled()) {
            if (!UnlockGesturePasswordActivity.IsInstanceExist()) {
                xrLog.e(TAG, "lock page is creat!");
                Intent lockActivity = new Intent();
                lockActivity.setClass(MainActivity.this,UnlockGesturePasswordActivity.class);
                lockActivity.putExtra(UnlockGesturePasswordActivity.UNLOCK_GENSTURE_PASSWORD_TARGET,UnlockGesturePasswordActivity.UNLOCK_GENSTURE_PASSWORD_FOR_AUTH);
                lockActivity.putExtra(UnlockGesturePasswordActivity.UNLOCK_GENSTURE_PASSWORD_REFERRER,referrer);
                MainActivity.this.startActivityForResult(lockActivity, GESTURE_LOGIN_ACTIVITY_REQ_CODE);
            }
        }else{
            xrLog.d(TAG,"Gestrure Temp disabled!");
        }
    }

    /**
     * Skipped while a guide or creation screen already exists, so repeated login events open at
     * most one.
     */
    private void FireGestureCreation(){
        if(!GuideGesturePasswordActivity.IsInstanceExist() && !CreateGesturePasswordActivity.IsInstanceExist()){
            Intent lockActivity = new Intent();
            lockActivity.setClass(MainActivity.this,CreateGesturePasswordActivity.class);
            this.startActivityForResult(lockActivity,GESTURE_CREATE_ACTIVITY_REQ_CODE);
        }
    }

    private Dialog dialog =null;
    private Dialog generalDialog = null;
    
    // Weixin share Manage
    public void WeixinShareManage(boolean showflag) 
    {
		// The dialog is built once and reused. Each show rebuilds the QR image from share_url and
		// overlays the logo scaled to mLogolImageSize; any drawing error is logged and the dialog
		// still shows.
		if (showflag) 
		{
			if (dialog == null){
				
				dialog = new Dialog(MainActivity.this, R.style.dialog_style);
				dialog.setContentView(popupView);
				dialog.setCancelable(true);
				WindowManager.LayoutParams wl = dialog.getWindow().getAttributes();
				wl.dimAmount = 0.5f; /* 背景灰度 0--1 */  
				dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);		// set dialog padding
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
				dialog.getWindow().setGravity(Gravity.BOTTOM);				
			}
			try 
			{
				// An empty share_url keeps the previous QR image. A null one throws inside the try
				// and is caught.
				if (!xrJavascriptInterface.share_url.equals("")) 
				{
					// Create2DCode updates mLogolImageSize through getScreenInfo, so the logo must
					// be scaled after this call.
					Bitmap mBitmap = Create2DCode(xrJavascriptInterface.share_url);
					// 将logo图片大小缩放为mLogolImageSize * mLogolImageSize，叠加到二维码中心
					Bitmap logoBitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.qr_center_logo);     
					Bitmap new_logoBitmap = this.zoomBitmap(logoBitmap, mLogolImageSize, mLogolImageSize);	
					qrImageView.setImageBitmap(this.createBitmap(mBitmap, new_logoBitmap));					
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			dialog.show();
		}
		else
		{
			if(dialog!=null)
			{
				dialog.dismiss();
			}
		}
    }
    
    /**
     * Same lazy, reused bottom dialog as WeixinShareManage, but for the general share layout, with
     * no QR image.
     */
    public void WeixinShareManageComment(boolean showflag) 
    {
		if (showflag) 
		{
			if (generalDialog == null){
				
				generalDialog = new Dialog(MainActivity.this, R.style.dialog_style);
				generalDialog.setContentView(generalPopupView);
				generalDialog.setCancelable(true);
				WindowManager.LayoutParams wl = generalDialog.getWindow().getAttributes();
				wl.dimAmount = 0.5f; /* 背景灰度 0--1 */  
				generalDialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);		// set dialog padding
				wl.width = WindowManager.LayoutParams.MATCH_PARENT;
				wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
				generalDialog.getWindow().setGravity(Gravity.BOTTOM);				
			}
			generalDialog.show();
			
		}
		else
		{
			if(generalDialog!=null)
			{
				generalDialog.dismiss();
			}
		}
    }

    /**
     * Flag 0 shares to a chat and 1 to the timeline. The API is re-registered first, then checked
     * for an installed and supported client, with a toast on failure. The thumbnail is fetched
     * from share_image_url on the calling thread.
     */
    private void ShareToWeixinManage(int shareflag)
    {
        this.regToWx();

        if(!App.api.isWXAppInstalled()){
            Toast.makeText(this.getApplicationContext(),getResources().getString(R.string.weixin_error_message_no_installed),Toast.LENGTH_SHORT).show();

        }else if(!App.api.isWXAppSupportAPI()){
            Toast.makeText(this.getApplicationContext(),getResources().getString(R.string.weixin_error_message_no_supported_api),Toast.LENGTH_SHORT).show();
        }else{
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = xrJavascriptInterface.share_url;
            WXMediaMessage wxMediaMessage = new WXMediaMessage(webpageObject);
            if(shareflag==0){
                wxMediaMessage.title = xrJavascriptInterface.share_friend_title;
            }else if(shareflag ==1){
                wxMediaMessage.title = xrJavascriptInterface.share_circle_title;
            }

            // weixinShareType is stored as text. If the page asked for the other share type, the
            // page's share context is cleared. For example, type "1" with the chat button pressed
            // (0) clears both fields.
            if(App.weixinShareType!=null&&(shareflag!= Integer.parseInt(App.weixinShareType))){
                App.fromWebJs = null;
                App.weixinShareType = null;
            }

            wxMediaMessage.description = xrJavascriptInterface.share_description;

            // 从得到的路径中得到图片，失败时使用默认图片
            Bitmap bitmap;
            // Any failure to open or decode share_image_url, or a null decode, falls back to the
            // bundled thumbnail.
            try
            {
                URL url = new URL(xrJavascriptInterface.share_image_url);
                bitmap = BitmapFactory.decodeStream(url.openStream());
                if(bitmap == null)
                {
                    bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.weixin_share_to_friend_image);
                }
            }catch(Exception e) 
            {
                bitmap = BitmapFactory.decodeResource(this.getResources(),R.drawable.weixin_share_to_friend_image);
                e.printStackTrace();
            }
            wxMediaMessage.thumbData = Util.bmpToByteArray(bitmap,true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage";
            req.message = wxMediaMessage;
            // Only flags 0 and 1 set a scene. Any other value leaves the request's default scene.
            switch (shareflag){
                case 0 : req.scene = SendMessageToWX.Req.WXSceneSession;break;
                case 1 : req.scene = SendMessageToWX.Req.WXSceneTimeline;break;
            }

            App.api.sendReq(req);
            
            bitmap.recycle();
        }
    }
    
    
    /**
     * Same flow as ShareToWeixinManage but with no thumbnail, so nothing is downloaded or
     * recycled.
     */
    private void ShareToWeixinManageGeneral(int shareflag)
    {
        this.regToWx();

        if(!App.api.isWXAppInstalled()){
            Toast.makeText(this.getApplicationContext(),getResources().getString(R.string.weixin_error_message_no_installed),Toast.LENGTH_SHORT).show();

        }else if(!App.api.isWXAppSupportAPI()){
            Toast.makeText(this.getApplicationContext(),getResources().getString(R.string.weixin_error_message_no_supported_api),Toast.LENGTH_SHORT).show();
        }else{
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = xrJavascriptInterface.share_url;
            WXMediaMessage wxMediaMessage = new WXMediaMessage(webpageObject);
            if(shareflag==0){
                wxMediaMessage.title = xrJavascriptInterface.share_friend_title;
            }else if(shareflag ==1){
                wxMediaMessage.title = xrJavascriptInterface.share_circle_title;
            }

            if(App.weixinShareType!=null&&(shareflag!= Integer.parseInt(App.weixinShareType))){
                App.fromWebJs = null;
                App.weixinShareType = null;
            }

            wxMediaMessage.description = xrJavascriptInterface.share_description;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage";
            req.message = wxMediaMessage;
            switch (shareflag){
                case 0 : req.scene = SendMessageToWX.Req.WXSceneSession;break;
                case 1 : req.scene = SendMessageToWX.Req.WXSceneTimeline;break;
            }

            App.api.sendReq(req);
        }
    }

    public void changeLoadMessage(){
        quitTextFlag = 1;
    }


    /**
     * Replaces App.api with a new instance registered under App.APP_ID each time a share starts.
     */
    private void regToWx() {
        App.api = WXAPIFactory.createWXAPI(this,App.APP_ID, true);
        App.api.registerApp(App.APP_ID);
    }

    @Override
    public void PromptLoginWithGesture() {
        this.FireGestureAuth();
    }

    @Override
    public void PromptRegisterGesture() {
        this.FireGestureCreation();

    }

    /**
     * Every key restarts the idle timer and closes the share dialog. Holding back shows a toast on
     * the first repeat and schedules exit in 1800 ms. A short press opens a window of
     * DOUBLE_CLICK_SHORT_TIME_CONTROL, and a second press inside it shows the double-press hint at
     * most once per DOUBLE_CLICK_TIME_BETWEEN.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        restartForegroundTask();
        this.WeixinShareManage(false);
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() != 0)
        {
            // Only the first repeat schedules the exit, so one hold queues it once however long
            // the key is held.
            if (event.getRepeatCount() == 1){
                Toast.makeText(getApplicationContext(), R.string.long_time_press_to_exit, Toast.LENGTH_SHORT).show();
                mTimeHandler.postDelayed(timeRunnable,1800L);
            }
            mLongPressFlag = true;
            xrLog.d(TAG,"button is long press");
            System.out.println("system is in  long press");
            ret = true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
        {
            mCurrentTime = System.currentTimeMillis();
            xrLog.e(TAG,"currentTime is short press "+mCurrentTime);
            if(mClickFlag==false)
            {
                mClickFlag = true;
                mTimeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mClickFlag = false;
                    }
                }, App.DOUBLE_CLICK_SHORT_TIME_CONTROL);
            }
            else
            {
                if(mClickFlag == true)
                {
                    final SharedPreferences sharedPreferences = getSharedPreferences("settings",Context.MODE_PRIVATE);
                    long SharedPreferencesLocalTime = sharedPreferences.getLong(App.DOUBLE_CLICK_FLAG, 0L);
                    // The time of the last hint is stored in preferences. With nothing stored the
                    // default 0 makes the gap large, so the hint shows and the current time is
                    // saved.
                    if(System.currentTimeMillis() - SharedPreferencesLocalTime >= App.DOUBLE_CLICK_TIME_BETWEEN )
                    {
                        Toast.makeText(getApplicationContext(),this.getString(R.string.double_click_info),Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong(App.DOUBLE_CLICK_FLAG,System.currentTimeMillis());
                        editor.commit();
                    }
                   
                    else if(System.currentTimeMillis() - SharedPreferencesLocalTime < 0)
                    {
                    	final SharedPreferences.Editor editor = sharedPreferences.edit();
                    	editor.putLong(App.DOUBLE_CLICK_FLAG, 0L);
                    	editor.commit();
                    }
                }
            }
        }
        return ret;

    }

    Runnable RefreshRunnable;
    /**
     * A release after a long press has repeat count 0 with the flag still set, so it takes the
     * else branch and only cancels the pending exit. A short back press sends the task to the
     * background on the home pages, and otherwise follows mBackUrl.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if(!(event.getRepeatCount() == 0&&mLongPressFlag))
        {
            if(keyCode == KeyEvent.KEYCODE_BACK&&mLongPressFlag == false)
            {
                if(mMainWebView.getUrl()!=null)
                 xrLog.d(TAG,"short press button in onKeyUp"+mMainWebView.getUrl());
                // On the main page or index.html the task moves to the background instead of
                // finishing, keeping the web view's state.
                if(mMainWebView.getUrl() == null || mMainWebView.getUrl().equals(App.mainPageUrlRedirect())) {
                    return moveTaskToBack(true);
                }else if(mMainWebView.getUrl().matches(".*webapp2.0/index.html.*")){
                    return moveTaskToBack(true);
                }
                else
                {
                    if(getBackUrl().length()>0 && getBackUrl().equals("goback")){
                        mMainWebView.goBack();
                    }else if(getBackUrl().length()>0){
                        mMainWebView.loadUrl(getBackUrl());
                    }else {
                        mMainWebView.loadUrl(App.mainPageUrl());
                    }

                    mMainWebView.requestFocus();
                }
            }
            ret = false;
            mLongPressFlag = false;
        }
        else
        {
            // Sent through mTimeHandler so removeCallbacks runs on the handler that queued
            // timeRunnable.
            Message cancle_exit_message = new Message();
            cancle_exit_message.what = CANCLE_EXIT_TIME_FLAG;
            mTimeHandler.sendMessage(cancle_exit_message);
            ret = true;
            mLongPressFlag = false;
            xrLog.d(TAG,"long press button in onKeyUp");
        }
        mLongPressFlag = false;
        return ret;
    }

    /**
     * Bound to the looper of the thread that creates the activity. It runs the exit and
     * retry-button runnables and handles the cancel-exit message.
     */
    private Handler mTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CANCLE_EXIT_TIME_FLAG:
                    removeCallbacks(timeRunnable);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    Runnable timeRunnable;

    public void exit() {
        System.exit(0);
        finish();
    }

    /**
     * Posted to mUiHandler, so the reload runs on that handler's thread whatever thread calls it.
     */
    public void RefreshWebView(){
        mUiHandler.post(
                new Runnable() {
            @Override
            public void run() {
                mMainWebView.reload();
            }
        }
        );
    }

    /**
     * Posted like RefreshWebView. The URL is loaded as given, without the isAppUrl check that
     * onNewIntent applies.
     */
    public void Navigate2(final String url){
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mMainWebView.loadUrl(url);
            }
        });
    }

    /**
     * Returns an empty string instead of null before any page has a URL.
     */
    public String URL(){
        return mMainWebView.getUrl() == null ?"":mMainWebView.getUrl();
    }

    public void GoBack(){
        if(mMainWebView.canGoBack()){
            mMainWebView.goBack();
        }
    }

    /**
     * The list exists only after onCreate, so registrations made earlier are ignored. Duplicates
     * are allowed, and unregistering removes one occurrence.
     */
    public void RegisterPageStatusListener(PageStatusListener listener){
        if(this.mPageStatusListeners!=null){
            this.mPageStatusListeners.add(listener);
        }
    }

    public void UnRegisterPageStatusListener(PageStatusListener listener){
        if(this.mPageStatusListeners!=null){
            this.mPageStatusListeners.remove(listener);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        xrLog.e(TAG,"onNewIntent["+action+"]");
        if(action!=null){
        	switch (action){
        	    case Intent.ACTION_VIEW:
                    String url = intent.getDataString();
                    Uri data = intent.getData();

                    if(url.contains("xrapp://")){
                        RequestParams params = new RequestParams();
                        params.put("params", data.getQueryParameter("params"));
                        params.put("sign", data.getQueryParameter("sign"));
                        ZhimaFaceVerify.doCheckResult(params, this);

                        url = url.replace("xrapp://","https://");

                        String loanUrl;
                        try {
                            // The UTF-8 charset always exists, so the fallback to the main page is
                            // only a formality.
                            loanUrl = URLDecoder.decode(url,"utf-8");
                        } catch (UnsupportedEncodingException e) {
                            loanUrl = App.mainPageUrl();
                            xrLog.e("转码错误",e.toString());
                        }

                        if(isAppUrl(loanUrl)){
                            mMainWebView.loadUrl(loanUrl);
                        }else{
                            xrLog.e(TAG,"onNewIntent, url not loaded[" + loanUrl + "]");
                        }
                    }


                    break;

                case "android.intent.action.garritra.LOAD_URL":{
                    url = intent.getDataString();
                    if(isAppUrl(url)){
                        mMainWebView.loadUrl(url);
                    }else{
                        xrLog.e(TAG,"onNewIntent, url not loaded[" + url + "]");
                    }
                }
                break;

                case "android.intent.action.garritra.FAILED_TOO_MANY_TIMES":{
                	Toast.makeText(this, this.getString(R.string.lockpattern_retry_too_many_times), Toast.LENGTH_SHORT).show();
                    mMainWebView.loadUrl(App.loginUrl());               	
                }
                break;

                case "android.intent.action.garritra.USE_COMMON_LOGIN":{
                    App.getInstance().setGestureTemporaryDisabled(true);
                    mMainWebView.loadUrl(App.loginUrl());
                }
                break;

                // With a ready pattern, the unlock screen opens and gets the referrer back for
                // loading after success. Otherwise the current page is just reloaded.
                case "android.intent.action.garritra.LOG_RESET":{
                	if(App.getInstance().isGestureUnlockReady())
                	{
                		String referrer = intent.getStringExtra(UnlockGesturePasswordActivity.UNLOCK_GENSTURE_PASSWORD_REFERRER);
                        this.FireGestureAuth(referrer);
                    }
                    else{
                        this.RefreshWebView();
                    }
                }
                break;
                default:
                	break;        	  
        	}
       
		}
    }

    public boolean isAppUrl(String url){
        if(url == null){
            return false;
        }
        if(url.startsWith("file:///android_asset/")){
            return !url.contains("..");
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if(host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))){
            return false;
        }
        host = host.toLowerCase();
        if(!host.matches("[a-z0-9.-]+")){
            return false;
        }
        return host.equals("finapp.example") || host.endsWith(App.DOMAIN_COOKIE)
                || host.equalsIgnoreCase(Uri.parse(App.mainPageUrl()).getHost());
    }

    /**
     * Created on first use and bound to the main looper, so setBackUrl can post from any thread.
     */
    public Handler getUIHandler(){
        if(this.mUIHandler==null){
            this.mUIHandler = new Handler(getMainLooper());
        }

        return this.mUIHandler;
    }

    public String getBackUrl(){
        return this.mBackUrl;
    }

    /**
     * Runs on the main looper, the same thread whose onKeyUp reads mBackUrl. A relative URL is
     * resolved against the page current at that moment.
     */
    public void setBackUrl(final String url){
        this.getUIHandler().post(new Runnable() {
            @Override
            public void run() {
                if(url.equals("goback") || url.length() == 0){
                    mBackUrl = url;
                }else{
                    mBackUrl = formalizeUrl(url);
                }
                xrLog.d(TAG,"setBackUrl[" + mBackUrl + "]");
            }
        });
    }

    private String formalizeUrl(String url){
        String result = url;
        Pattern p = Pattern.compile("(http|https)://([\\w\\.]*)/");
        Matcher m =  p.matcher(url);
        if(!m.find()){
           if(!url.startsWith("/")){
                String currentUrl = mMainWebView.getUrl();
               if(currentUrl == null){
                   currentUrl = App.mainPageUrl();
               }

               int sepPos = currentUrl.split("[?#]", 2)[0].lastIndexOf("/");
               if(sepPos>=0) {
                   String urlPre = currentUrl.substring(0, sepPos);
                   result = urlPre + "/" + url;

               }else{
                   result = App.remoteWebBaseUrl() + "/" + url;
               }
           } else {
                result = App.remoteWebBaseUrl() + url;
            }
        }
        return result;
    }

    /**
     * Sets the web view's storage, app cache (8 MB, 8388608 bytes, kept in a private "cache"
     * directory), zoom and viewport options. JavaScript and DOM storage are enabled here as well
     * as in onCreate.
     */
    public void initCacheSettings(){
        WebSettings webseting = this.mMainWebView.getSettings();
        webseting.setDomStorageEnabled(true);
        webseting.setRenderPriority(WebSettings.RenderPriority.HIGH);// 提高渲染的优先级
        webseting.setAppCacheMaxSize(1024*1024*8);// 设置缓冲大小为8M
        String appCachePath = App.getInstance().getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webseting.setAppCachePath(appCachePath);
        webseting.setDatabaseEnabled(true);

        webseting.setAllowFileAccess(true);
        webseting.setAppCacheEnabled(true);

        webseting.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式
        webseting.setSupportZoom(true);                  			//支持缩放
        webseting.setBuiltInZoomControls(true);          //显示缩放按钮
        webseting.setUseWideViewPort(true);						//使用宽视口
        webseting.setLoadWithOverviewMode(true);				//调整到适合webview的大小
        webseting.setJavaScriptEnabled(true);
    }

    /**
     * Updates the layout and isPullFresh together, so the scroll callback does not re-enable a
     * refresh the page turned off. onPageStarted resets both for each new page.
     */
    public void enablePull2Refresh(boolean enabled){
        this.mSwipeRefreshLayout.setEnabled(enabled);
        xrLog.i(TAG, "mSwipeRefreshLayout eabled["+enabled+"]");
        isPullFresh = enabled;
        
    }

    /**
     * Encodes with level L error correction and GBK text at mQRImageSize square. The pixel array
     * is filled white first, and each set module becomes black at row-major index y*width+x; for
     * example, (3,1) in a 200-wide code is index 203. A WriterException goes back to the caller.
     */
    public Bitmap Create2DCode(String str) throws WriterException {
        getScreenInfo();
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "GBK");
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, mQRImageSize, mQRImageSize, hints);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        // 先全部填充为白色，再画出黑色的码点
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xffffffff;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    pixels[y * width + x] = 0xff000000;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Draws the watermark centred with integer offsets. For example, a 350 code with a 50 logo
     * puts the logo at 150,150. A null source gives null.
     */
    private Bitmap createBitmap(Bitmap src, Bitmap watermark) {
        Log.d("createBitmap", "create a new bitmap");
        Bitmap newb;
        if (src == null) {
            newb = null;
        } else {
            int w = src.getWidth();
            int h = src.getHeight();
            int ww = watermark.getWidth();
            int wh = watermark.getHeight();
            newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(newb);
            cv.drawBitmap(src, 0.0F, 0.0F, null);
            // 把水印画在中心
            cv.drawBitmap(watermark, w / 2 - ww / 2, h / 2 - wh / 2, null);
            cv.save(Canvas.ALL_SAVE_FLAG);
            cv.restore();
        }
        return newb;
    }

    /**
     * Scales to the exact target size using separate x and y factors. For example, a 100x100 logo
     * scaled to 50 uses 0.5 on each axis, with filtering on.
     */
    private Bitmap zoomBitmap(Bitmap src, int destWidth, int destHeigth) {
        String tag = "lessenBitmap";
        Bitmap bitmap;
        if (src == null) {
            bitmap = null;
        } else {
            int w = src.getWidth();
            int h = src.getHeight();
            float scaleWidth = (float) destWidth / w;
            float scaleHeight = (float) destHeigth / h;
            Log.d(tag, "bitmap width is :" + w);
            Log.d(tag, "bitmap height is :" + h);
            Log.d(tag, "new width is :" + destWidth);
            Log.d(tag, "new height is :" + destHeigth);
            Log.d(tag, "scale width is :" + scaleWidth);
            Log.d(tag, "scale height is :" + scaleHeight);
            Matrix m = new Matrix();
            m.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(src, 0, 0, w, h, m, true);
        }
        return bitmap;
    }

    // 根据屏幕高度确定二维码和中心logo的尺寸
    private Map<String, Integer> getScreenInfo() {
        // Only exact display heights pick a size pair. For example, 1920 gives 400 and 60, while
        // an unlisted 1080 falls to the default 200 and 15. Create2DCode uses only these field
        // updates and ignores the returned map.
        Map<String, Integer> screenInfo = new HashMap<String, Integer>();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        switch (height) {
            case 480:
                mQRImageSize = 250;
                mLogolImageSize = 20;
                break;
            case 800:
                mQRImageSize = 200;
                mLogolImageSize = 30;
                break;
            case 1280:
                mQRImageSize = 350;
                mLogolImageSize = 50;
                break;
            case 1920:
                mQRImageSize = 400;
                mLogolImageSize = 60;
                break;
            case 2450:
                mQRImageSize = 450;
                mLogolImageSize = 70;
                break;
            default:
                mQRImageSize = 200;
                mLogolImageSize = 15;
                break;
        }
        screenInfo.put("width", getWindowManager().getDefaultDisplay().getWidth());
        screenInfo.put("height", getWindowManager().getDefaultDisplay().getHeight());
        return screenInfo;
    }

    /**
     * Runs the given script text in the current page by loading it as a javascript: URL. The text
     * is inserted unchanged.
     */
    public void weixinShareSucToBack(String jsName) {
        mMainWebView.loadUrl("javascript:" + jsName);
    }

    private Handler update_handle = null;

    private static final int VERSION_RIGHT = 6;

    private final static int REQUEST_READ_PHONE_STATE = 100;

    /**
     * Static and assigned only in onCreate, and only once a channel name is read.
     */
    public static SharedPreferences preferences;


    /**
     * Main web view client. It syncs cookies for the app domain, rewrites and routes navigations,
     * appends the channel to register pages, and drives the error and retry UI with the static
     * flags at the end of the class.
     */
    public class XRWebViewClient extends WebViewClient{

        /**
         * This overload only forwards the request's URL to the String version, so both paths
         * behave the same.
         */
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            xrLog.d(TAG,"shouldInterceptRequest["+request.toString()+"]");
            return this.shouldInterceptRequest(view,request.getUrl().toString());
        }

        /**
         * Never replaces a response; it always returns null. For requests to the app's first-level
         * domain, devices below API 19 copy the user-ID cookie into the web view until
         * IsCookieSync confirms it, when the store has no UID but the app has the cookie. Every
         * such request then adds and syncs the recharge_from cookie.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            if(url!=null){
                xrLog.d(TAG,"shouldInterceptRequest,url[" + url + "]");
                String domainLevel1 = xrUtils.getUrlLevel1Domain(url);
                if (domainLevel1.equals(App.DOMAIN_COOKIE)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        if (App.getInstance().getCookieStoreUID(domainLevel1) == 0) {
                            if (App.getInstance().IsAppHasUserIDCookie(domainLevel1)) {
                                do {
                                    App.getInstance().SyncCookies2Webview(MainActivity.this, domainLevel1);

                                } while (App.getInstance().IsCookieSync(MainActivity.this,domainLevel1) == false);
                            }
                        }
                    }


                    App.getInstance().addCookie("recharge_from","/webapp2.0/recharge.html");
                    App.getInstance().SyncSomeCookies2Webview(MainActivity.this,domainLevel1,"recharge_from");
                }
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(mMainWebView.getUrl()!=null){
                xrLog.d(TAG, "From [" + mMainWebView.getUrl() + "]["+ mMainWebView.getOriginalUrl()+"] to [" + url + "]");
            }

            boolean redirectFlag = false;
            if(url.startsWith("tel:")||url.startsWith("mailto:")||url.startsWith("geo:")){
                Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri
                        .parse(url));
                startActivity(intent);
                return true;
            }

            Pattern p = Pattern.compile("^(file:///)(.*)");
            Matcher m = p.matcher(url);
            if(m.find()){
                String prefix = m.group(1);
                String addr = m.group(2);
                if(addr.indexOf('/')>=0){
                    if(!addr.substring(0,addr.indexOf('/')).equals("android_asset")){
                        addr = "android_asset/www.finapp.example/" + addr;
                    }
                    url = prefix+addr;
                    redirectFlag = true;
                }else{
                    // Host Only
                    addr = "android_asset/www.finapp.example/"+addr;
                    url = prefix + addr;
                    redirectFlag = true;
                }

                if(addr.equals("android_asset/www.finapp.example/logout/wapout")){
                    url = App.mainPageUrl();
                    App.getInstance().Logout();
                    redirectFlag = true;
                }

            }
            setBackUrl("");
            if(redirectFlag){
                view.loadUrl(url);
            }

            if(mMainWebView.getUrl() != null && url.endsWith("/webapp2.0/login.html") && mMainWebView.getUrl().endsWith("/webapp2.0/call.html")){
    			mLoginOriginUrl = mMainWebView.getUrl();
    			mIsLoginFromOrigion = true;
    		}else{
    			mIsLoginFromOrigion = false;
    		}
            
            // Opening either login page brings up the unlock screen when a pattern is ready. Any
            // other URL ends the temporary gesture disable set by cancel or normal login.
            if (url.endsWith("/webapp2.0/login.html") || url.endsWith("/webapp2.0/gobang/login.html") ) {
                if (App.getInstance().isGestureUnlockReady()) {
                    FireGestureAuth();
                }
            }else if (!url.endsWith("/webapp2.0/login.html") && !url.endsWith("/webapp2.0/gobang/login.html")){
                App.getInstance().setGestureTemporaryDisabled(false);
            }

            return false;
        }

        /**
         * Register pages without a c parameter are stopped and reloaded with the channel appended;
         * for example "register.html?a=1" becomes "register.html?a=1&c=X". The reloaded URL
         * contains c=, so this does not repeat. The rest of the method then uses the rewritten
         * URL.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	
        	if(url.contains("/webapp2.0/register") && !url.contains("c=") && !mChannelName.equals("null"))
     		{
     			mMainWebView.stopLoading();
     			try
     			{
     				   		
     				URI mURI = new URI(url);
     				String query = mURI.getQuery();
     				if(query != null){
     					query = query + "&c="+mChannelName;
     				}else{
     					query = "c="+mChannelName;
     				}
     			
     				URI newURI  = new URI(mURI.getScheme(),mURI.getUserInfo(),mURI.getHost(),mURI.getPort(),mURI.getPath(),query,mURI.getFragment());
     				URL mURL = newURI.toURL();
     				url = mURL.toString();
                 }
                 catch(Exception  e)
                 {
                     e.printStackTrace();
                 }  
     			
     			mMainWebView.loadUrl(url);
     			
     		}
            
            xrLog.d(TAG, "onPageStarted:" + url);
            // onActivityResult reads this after an unlock to tell whether the login page was the
            // last one started.
            pageReferr = url;
            super.onPageStarted(view, url, favicon);
            
            mSwipeRefreshLayout.setEnabled(true);
            isPullFresh = true;
            xrLog.i(TAG,"mSwipeRefreshLayout eabled!");

            // The frame-shown state is reset only when the URL actually changes, so a reload keeps
            // it.
            if(!App.getInstance().getCurrentPageInfo().getUrl().equals(url)){
                App.getInstance().getCurrentPageInfo().setUrl(url);
                App.getInstance().getCurrentPageInfo().setHasFrameShown(false);
            }

            // While the logo or advertisement is showing, visibility is left to the splash timers.
            if (mLogoLayout.getVisibility() == View.VISIBLE || mAdvLayout.getVisibility() == View.VISIBLE)
            {

            }else
            {
                ShowWebView();
                if(mRefreshableView != null&&mRefreshableView.getVisibility() == View.VISIBLE){
                }
            }
            if(mPageStatusListeners != null){
                Iterator<PageStatusListener> iterator = mPageStatusListeners.iterator();
                while(iterator.hasNext()){
                    PageStatusListener listener = iterator.next();
                    if(listener.onPageStarted(view,url,favicon)){
                        return;
                    }
                }
            }

            if(url.endsWith("/logout/wapout")){
                App.getInstance().WapOut();
            }

        }

        /**
         * Re-arms the retry button. If a retry's text timer is still pending, it cancels the timer
         * and restores the label, unless the timer already did so (mMoreClick). A page that loaded
         * resources after a retry hides the error layout and shows the main container.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mFreshlayoutShowFlag = false;
            mRefreshBottomFlagToPress = true;
            mRefreshButton.setClickable(true);

            if(mClickToChangeText == true){
                if(!mMoreClick){
                    mRefreshButton.setText(getResources().getString(R.string.click_to_refresh_layout));
                }
                mTimeHandler.removeCallbacks(RefreshRunnable);
                mClickToChangeText = false;
            }
            mMoreClick = false;

            if(mErrorPageShowFlag == true&&mProgressHalf == false){
                mErrorLayout.setVisibility(View.GONE);
                mMainContainer.setVisibility(View.VISIBLE);
                mRefreshButton.setText(getResources().getString(R.string.click_to_refresh_layout));
            }
            xrLog.d(TAG, "onPageFinished:" + url);
        }



        public void onPageCommitVisible(WebView view, String url) {
            xrLog.d(TAG, "onPageCommitVisible[mainview],Url[" + url + "]");
        }

        /**
         * Once a retry click has set mLoadPageResourceFlag, any resource load marks the page as
         * recovering and ends the half-done retry state, which onPageFinished then relies on.
         */
        @Override
        public void onLoadResource(WebView view, String url) {

            if(mLoadPageResourceFlag == true){
                mErrorPageShowFlag=true;
                mProgressHalf =false;
            }

           super.onLoadResource(view,url);
        }

        /**
         * Blanks the failed page through script, resets the retry flags and hides the main view.
         * It installs a retry handler when the button is armed. During the splash only flags are
         * set, so ShowWebView shows the error layout later; otherwise the error layout appears now
         * and progress is hidden.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 清空出错页面的内容
            String data = "  ";
            String js = "javascript:document.body.innerHTML=\"" + data + "\"";
            view.loadUrl(js);
            xrLog.d(TAG,"onReceivedError[mainview],errorCode["+errorCode+"],description["+description+"],failingUrl["+failingUrl+"]");

            mErrorPageShowFlag=false;
            mLoadPageResourceFlag =false;
            mMainViewHide = true;
            if(mRefreshBottomFlagToPress == true){
            mRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The retry disables the button for mRefreshButtomTimeToPress ms, after which
                    // RefreshRunnable re-enables it, then reloads the URL that failed.
                    final String loadFailingUrl = failingUrl;
                    mRefreshBottomFlagToPress = false;
                    mRefreshButton.setClickable(false);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    RefreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mRefreshBottomFlagToPress = true;
                            mMoreClick=true;
                            mRefreshButton.setText(getResources().getString(R.string.click_to_refresh_layout));
                            mRefreshButton.setClickable(true);
                        }
                    };
                    mTimeHandler.postDelayed(RefreshRunnable,mRefreshButtomTimeToPress);

                    mRefreshButton.setText(getResources().getString(R.string.refresh_text));
                    mErrorPageShowFlag=false;
                    mProgressHalf = true;
                    mLoadPageResourceFlag = true;
                    mClickToChangeText = true;
                    mMainWebView.loadUrl(loadFailingUrl);
                }
            });
            }

            if(mLogoLayout.getVisibility() == View.VISIBLE || mAdvLayout.getVisibility() == View.VISIBLE){
            }else{
                mIsInErrorState = true;
                mShowErrorView = true;
                ShowWebView();
                xrLog.d(TAG,"\t\thide progress bar while error raised!");
                mProgressBar.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * HTTP authentication is always cancelled, so pages that require it fail without a prompt.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            xrLog.d(TAG, "onReceivedHttpAuthRequest[mainview],realm[" + realm + "],host[" + host + "]");
            handler.cancel();
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            xrLog.d(TAG,"onReceivedLoginRequest[mainview],realm["+realm+"],account["+account+"],args["+args+"]");
        }

    }
    /**
     * Downloads are not handled inside the app. The URL is handed to whatever activity handles
     * ACTION_VIEW for it.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        }
    }
    /**
     * Chrome client that drives the progress bar, the swipe spinner and the splash skip button. It
     * also syncs cookies and notifies listeners when a page reaches 100%, and answers alerts and
     * file-chooser requests.
     */
    private class WebViewChromClient extends WebChromeClient {

        /**
         * During the splash, when neither the main container nor the error layout is visible, the
         * progress indicators stay hidden and the skip button appears at 100%. Otherwise 100 hides
         * them, and lower values show the bar and set its progress, plus the spinner only for
         * swipe refreshes.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        	xrLog.d(TAG,"onProgressChanged url["+view.getUrl()+"] to ["+newProgress+"]");
        	
            if (mMainContainer.getVisibility() != View.VISIBLE && mErrorLayout.getVisibility() != View.VISIBLE)
            {
            	if(mLogoLayout.getVisibility() == View.VISIBLE)
            	{
            		      		
            		mProgressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
            		
            		if(newProgress == 100){
            			System.out.println("xr.MainActivitybutton is show in mLogoLayout!");
            			mSkipAdvButton.setVisibility(View.VISIBLE);
            		}
            	}else if(mAdvLayout.getVisibility() == View.VISIBLE)
                {
                xrLog.d(TAG,"Show skip button while webview loaded");
                if(newProgress == 100) {
                    System.out.println("xr.MainActivitybutton is show in advLayout!");
                    mSkipAdvButton.setVisibility(View.VISIBLE);
                }

                    mProgressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                
            }
            else
            {
                if(newProgress == 100){
                    xrLog.d(TAG,"\t\thide progress bar!");
                	mProgressBar.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }else {
                    if(View.GONE == mProgressBar.getVisibility()){
                        xrLog.d(TAG,"\t\tshow progress bar!");
                        mProgressBar.setVisibility(View.VISIBLE);
                        if(mFreshlayoutShowFlag){
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    }

                    mProgressBar.setProgress(newProgress);
                }
            }

            // Above 10%, the recharge result pages clear the web view's history, so they have no
            // back history.
            if(newProgress>10){
                String currentUrl = view.getUrl();
                if(currentUrl!=null&&(currentUrl.contains("recharge_suc.html")||currentUrl.contains("recharge_fail.html"))){
                    view.clearHistory();
                }
            }

            // At 100% on the app domain, cookies are synced and listeners are told the page
            // finished. A listener returning true skips the session update and the super call.
            if(newProgress == 100) {
            	xrLog.d(TAG,"Page get 100% loaded,not to sync cookies");

                String url = view.getUrl();
                if (url != null) {
                    String domainLevel1 = xrUtils.getUrlLevel1Domain(url);

                    if (domainLevel1.equals(App.DOMAIN_COOKIE)) {
                        App.getInstance().SyncCookies(true, domainLevel1);
                    }

                   mProgressBar.setVisibility(View.GONE);
                   mSwipeRefreshLayout.setRefreshing(false);
                    if(mPageStatusListeners != null){
                        Iterator<PageStatusListener> iterator = mPageStatusListeners.iterator();
                        while(iterator.hasNext()){
                            PageStatusListener listener = iterator.next();
                            if(listener.onPageFinished(view,url)){
                                return;
                            }
                        }
                    }
                    if(!App.getInstance().isUserSyncBlocked()&&domainLevel1.equals(App.DOMAIN_COOKIE)){
                        App.getInstance().UpdateSessionStatus(domainLevel1);
                    }
                }
            }

            super.onProgressChanged(view, newProgress);
        }


        /**
         * Alerts appear as toasts. Cancelling the result lets the page's script continue, and
         * returning true tells the web view the alert was handled.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            if(message!=null){
                xrLog.d(TAG,"Alert("+message+")");
                Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
            }
            result.cancel();
            return true;
        }

        /**
         * Each openFileChooser variant stores the callback and opens a GET_CONTENT chooser;
         * onActivityResult delivers the result under FILECHOOSER_RESULTCODE. This variant and the
         * capture variant accept images only.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        /**
         * Accepts any file type whatever acceptType holds.
         */
        public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE );
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
        }

        /**
         * A new request first answers any pending one with null. If no activity can handle the
         * chooser intent, it returns false and clears the callback, so the web view does not keep
         * waiting.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            boolean ret = true;

            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try
            {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                ret = false;
                uploadMessage = null;
                Toast.makeText(MainActivity.this.getBaseContext(),"Cannot Open File Chooser",Toast.LENGTH_LONG).show();
            }

            return ret;
        }
    }

    /**
     * Closes both share dialogs before acting, so every button, including copy, dismisses the
     * sheet. The two cancel entries also clear the page's share context.
     */
    public class WeixinShareListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(dialog!=null){
                dialog.dismiss();
            }
            if(generalDialog!=null){
                generalDialog.dismiss();
            }
            ClipboardManager clipboardManage = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            switch (v.getId()){
                case R.id.weixin_friend_buttton:
                    ShareToWeixinManage(0);
                    break;
                case R.id.weixin_circle_button:
                    ShareToWeixinManage(1);
                    break;
                case R.id.copy_share_url_button:
                    clipboardManage.setText(xrJavascriptInterface.share_url);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.copy_message_success),Toast.LENGTH_SHORT).show();
                    break;
                case R.id.weixin_share_cancle_textlayout:
                    dialog.dismiss();
                    App.fromWebJs = null;
                    App.weixinShareType = null;
                    break;
                case R.id.weixin_friend_buttton_general:
                    ShareToWeixinManageGeneral(0);
                    break;
                case R.id.weixin_circle_button_general:
                    ShareToWeixinManageGeneral(1);
                    break;
                case R.id.copy_share_url_button_general:
                    clipboardManage.setText(xrJavascriptInterface.share_url);
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.copy_message_success),Toast.LENGTH_SHORT).show();
                    break;
                case R.id.weixin_share_cancle_textlayout_general:
                    generalDialog.dismiss();
                    App.fromWebJs = null;
                    App.weixinShareType = null;
                    break;
                default:
                    break;
            }
        }
    }

    ////////////////参数配置///////////////////
    static String mLoginOriginUrl = null;
    /**
     * Message code that onKeyUp sends to mTimeHandler to remove the pending exit runnable.
     */
    private static final int CANCLE_EXIT_TIME_FLAG =1;

    /**
     * Static, like the retry flags below, so the values are shared by all instances of this
     * activity. It is true once RefreshRunnable has already restored the retry button's label.
     */
    static boolean mMoreClick = false;

    //判断是是否是页面请求错误
    static boolean mErrorPageShowFlag =false;
    //判断页面资源是否开始加载
    static boolean mLoadPageResourceFlag = false;
    /**
     * Gates the retry handler. It is false from a retry click until the page finishes or
     * RefreshRunnable fires after mRefreshButtomTimeToPress ms.
     */
    static boolean mRefreshBottomFlagToPress =true ;
    /**
     * Milliseconds the retry button stays disabled after a click, here 5000.
     */
    static int mRefreshButtomTimeToPress = 5000;
    //判断是否显示进度条
    static boolean mProgressFlag =false;
    /**
     * True between a retry click and the first resource load. While it is set, ShowWebView keeps
     * the main container hidden.
     */
    static boolean mProgressHalf = false;
    /**
     * Set by onReceivedError. It makes leaving the splash show the error layout instead of the
     * page.
     */
    static boolean mMainViewHide =false;
    
    /**
     * True while a retry click's label-change timer is pending. onPageFinished cancels the timer
     * and clears this flag.
     */
    static boolean mClickToChangeText = false;

    static boolean mForegroundLongTimeFlag = true;
}
