/*
 * Shows a gesture pattern screen and checks a drawn pattern against a server before letting the
 * caller go on. A finished pattern of four or more cells is turned into a password string by
 * `LockPatternUtils`. `CheckPasswordForUnlockTask` posts it, with the IMEI, the active user's id
 * and a type value, from a background thread. The JSON "state" field of the reply decides the
 * result. A success resets the shared failure counter and either returns `UNLOCK_SUCCESS` or opens
 * the pattern-creation screen. A server rejection is counted by `judgeFailTimes`, and the fifth
 * one clears the stored pattern and starts the clear-top intent. `mErrorCause` is written on the
 * worker thread and read in `onPostExecute`, and static counters track live instances per fire
 * reason.
 */
package com.garritra.lock.pattern;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.garritra.R;
import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.global.xrLog;
import com.garritra.global.xrUIHandler;
import com.garritra.lock.view.LockPatternUtils;
import com.garritra.lock.view.LockPatternView;
import com.garritra.ui.FunctionActivity;
import com.garritra.util.xrUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.params.HttpClientParams;
import cz.msebera.android.httpclient.cookie.Cookie;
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
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * 手势密码解锁
 * 解锁流程：检查错误次数，若超过则关闭自己，否则验证；若成功则关闭自己
 * */

public class UnlockGesturePasswordActivity extends FunctionActivity {
    /**
     * Tag passed to `xrLog` for every log line from this screen.
     */
    private final String TAG = "xr.UnlockGesture";
    private LockPatternView mLockPatternView;
    private TextView mHeadTextView;
    private TextView mUserWelcomeView;
    private TextView mManageGestureView;
    private Animation mShakeAnim;
    private Intent mFireIntent;
    /**
     * Shared by all instances in the process: raised in `onCreate`, lowered in `onDestroy`, and
     * read by `IsInstanceExist`.
     */
    private static int mInstanceCount = 0;
    /**
     * Maps a fire reason to 1 while a non-duplicate screen for it is alive and to 0 after that
     * screen is destroyed; `onCreate` treats a value above 0 as a duplicate.
     */
    private  static HashMap<Integer, Integer> mInstances = new HashMap<>();
    //触发reason
    private int mFireReason;
    /**
     * True only for an instance that found its reason already taken, so its `onDestroy` leaves the
     * map entry owned by the first instance unchanged.
     */
    private boolean mIsDuplicate = false;
    /**
     * Set to "" before each request and overwritten by `postUnlockReq` on failure; `onPostExecute`
     * compares it with the service-error string to choose between counting a wrong pattern and
     * only showing the message.
     */
    private String mErrorCause;
    //计时器
    private CountDownTimer mCountdownTimer = null;
    //处理器
    private Handler mHandler = new Handler();
    private xrUIHandler mUIHandler;
    /**
     * Holds the latest request; every accepted pattern creates and starts a new task.
     */
    private CheckPasswordForUnlockTask mUnlockTask;
    /**
     * Request code used by `FireGestureManager` and matched in `onActivityResult`.
     */
    public static final int GESTURE_MANAGE_ACTIVITY_REQ_CODE = 10;

    //验证事务类型类型
    public static final int UNLOCK_GENSTURE_PASSWORD_FOR_UPDATE = 10; //更新启用状态
    public static final int UNLOCK_GENSTURE_PASSWORD_FOR_AUTH = 20;// 验证

    /**
     * The "Target" extra carries the fire reason; the "Referrer" extra of the incoming intent is
     * copied into the intent started by `ClearBack2MainActivity`.
     */
    public static final String UNLOCK_GENSTURE_PASSWORD_TARGET = "Target";
    public static final String UNLOCK_GENSTURE_PASSWORD_REFERRER = "Referrer";

    //验证结果
    public static final int UNLOCK_SUCCESS = 20;
    /**
     * Result codes given to `setResult`; `UNLOCK_SUCCESS` is also the value compared against the
     * manager screen's result.
     */
    public static final int UNLOCK_CANCELED = 30;
    public static final int UNLOCK_FAILED_TOO_MANY_TIMES = 40;
    public static final int UNLOCK_TO_MANAGER = 50;
    public static final int UNLOCK_USE_COMMON_LOGIN = 60;
    public static final int UNLOCK_BACK_WITH_NEW_INTENT = 70;


    private Toast mToast;
    /**
     * Reuses one centered Toast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private void showToast(CharSequence message) {
        if (null == mToast) {
            mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(message);
        }
        mToast.show();
    }

    /**
     * 验证执行过程, 使用AsyncTask异步执行
     */
    public class CheckPasswordForUnlockTask extends AsyncTask<Void, Void, Boolean> {

        private final String mPassword;
        private final long mUid;
        private final String mIMEI;
        private final long mType;
        /**
         * All request values are captured at construction, so the background thread reads none of
         * them from the activity.
         */
        CheckPasswordForUnlockTask(String IMEI,String password,long uid,long type){
            mIMEI = IMEI;
            mPassword = password;
            mUid = uid;
            mType = type;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Shows the modal progress, then runs `postUnlockReq` synchronously on the worker
            // thread; its boolean becomes the argument of `onPostExecute`.
            mUIHandler.showModalProgress(true);
            return postUnlockReq(mPassword,mIMEI,mUid,mType);
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            mUIHandler.showModalProgress(false);
            // Three outcomes. Example: with 2 recorded failures, a rejected pattern makes
            // `judgeFailTimes` store 3 and return 2, and the prompt shows "2". With 4 recorded
            // failures it returns 0, the activity is already finishing, and no UI is updated.
            if (success) {
                finshWhenSuccess();
            } else if( mErrorCause.equals(getString(R.string.unlock_service_error_message))){
                //服务端验证失败，密码错误
                int remainingTimes = judgeFailTimes();
                if (remainingTimes > 0) {
                    /*还要重试，修改UI*/
                    mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    //red
                    mHeadTextView.setText(String.format(getResources().getString(
                            R.string.lockpattern_prompt_failed), String.valueOf(remainingTimes)));
                    mHeadTextView.setTextColor(0xffff0000);
                    mHeadTextView.startAnimation(mShakeAnim);
                    //延迟2s，清除图案
                    mLockPatternView.postDelayed(
                            mClearPatternRunnable,
                            2000);
                }
            } else {
                // Any other failure (HTTP status line or network/parse message) is shown as it is
                // and does not count toward the failure limit.
                mHeadTextView.setText(String.format(mErrorCause));
                mHeadTextView.setTextColor(0xffff0000);
                mHeadTextView.startAnimation(mShakeAnim);

                //延迟2s，清除图案
                mLockPatternView.postDelayed(
                        mClearPatternRunnable,
                        2000);
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled check closes the screen with `UNLOCK_CANCELED`, the same as pressing
            // Back.
            mUIHandler.showModalProgress(false);
            cancelUnlock();
        }
    }

    @Override
    protected void onStop() {
        xrLog.d(TAG, "onStop[" + getIntent().toString() + "]");
        super.onStop();
        // Runs after the activity is stopped so the app can recompute whether it is now in the
        // background; `onResume` makes the same call.
        App.getInstance().syncAppIsInBackground();

    }

    //统一控件初始化
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Counted before `super.onCreate`, so `IsInstanceExist` reports true from here until
        // `onDestroy`, duplicates included.
        mInstanceCount++;

        mUIHandler = new xrUIHandler(this);
        mFireIntent = getIntent();

        super.onCreate(savedInstanceState);
        // Without the extra, the screen behaves as `FOR_UPDATE`.
        mFireReason = mFireIntent.getIntExtra(UNLOCK_GENSTURE_PASSWORD_TARGET, UNLOCK_GENSTURE_PASSWORD_FOR_UPDATE);
        // At most one instance per fire reason. A second instance for the same reason finishes
        // itself, and the first one clears the flag again in onDestroy.
        if (mInstances.get(mFireReason) != null && mInstances.get(mFireReason) > 0) {
            mIsDuplicate = true;
            finish();
        }
        mInstances.put(mFireReason, 1);
        setContentView(R.layout.gesturepassword_unlock);
        mLockPatternView = (LockPatternView) this.findViewById(R.id.gesturepwd_unlock_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);

        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_unlock_text);

        // 动画
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);

        // manage
        mManageGestureView = (TextView) findViewById(R.id.gesturepwd_manage);

        // In `FOR_UPDATE` mode the header asks for the pattern in order to modify it, and the
        // manage link is hidden.
        if (mFireReason == UNLOCK_GENSTURE_PASSWORD_FOR_UPDATE)
        {
            mHeadTextView.setText(getString(R.string.lockpattern_prompt_login_to_modify));
            mManageGestureView.setVisibility(View.INVISIBLE);
        }

        mManageGestureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only `FOR_AUTH` opens the manager; taps in any other mode do nothing.
                switch(mFireReason){
                    case UNLOCK_GENSTURE_PASSWORD_FOR_AUTH:
                        FireGestureManager();
                        break;
                    default:
                        break;
                }
            }
        });

        //check失败次数,若已经超过，则设置结果并关闭自己
        if (LockPatternUtils.getCurrentFailureTimes() >= 5) {
            // With five or more recorded failures the screen returns at once; `finish()` does not
            // stop `onCreate`, so the remaining setup still runs.
            setResult(UNLOCK_FAILED_TOO_MANY_TIMES, mFireIntent);
            UnlockGesturePasswordActivity.this.finish();
        }

        //当前活跃用户，修改欢迎
        mUserWelcomeView = (TextView) findViewById(R.id.username);
        // The null check allows a layout without the username view.
        if(mUserWelcomeView != null){

            User activeUser = App.getInstance().getDBManager().getActiveUser();
            if(activeUser !=null){
                mUserWelcomeView.setText(String.format(getString(
                        R.string.lockpattern_prompt_welcome), activeUser.getName()));
                mUserWelcomeView.setVisibility(View.VISIBLE);
            }else{
                mUserWelcomeView.setVisibility(View.GONE);
            }
        }
    }

    //Resume勾子
    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a user with no registered pattern is sent to the guide
        // screen and this one finishes.
        if(!App.getInstance().getLockPatternUtils().acitveUserHasLockPatternRegistered()) {
        /* 当前用户未设置手势密码，跳转引导页 */
            Intent intent = new Intent(this, GuideGesturePasswordActivity.class);
            startActivity(intent);
            finish();
        }

        App.getInstance().getFireGestureUnlockNecessity();
        App.getInstance().syncAppIsInBackground();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release as an explicit cancel with `UNLOCK_CANCELED`; other keys
        // go to the superclass.
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelUnlock();
                ret = true;
                break;
            default:
                ret = super.onKeyUp(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        mInstanceCount--;
        // A duplicate skips this step so that it does not reset the entry of the still-live first
        // instance.
        if (!mIsDuplicate)
            mInstances.put(mFireReason,0);
        super.onDestroy();
        if (mCountdownTimer != null)
            mCountdownTimer.cancel();
    }

    /* 清除堆栈，回到主界面 */
    private void ClearBack2MainActivity(){
        // Starts whatever activity handles this action with `CLEAR_TOP`, so activities above an
        // existing instance of it in the task are removed; the caller's referrer is passed on.
        Intent it = new Intent();
        it.setAction(App.ACTION_FAILED_TOO_MANY_TIMES_TO_LGOIN);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra(UNLOCK_GENSTURE_PASSWORD_REFERRER, mFireIntent.getStringExtra(UNLOCK_GENSTURE_PASSWORD_REFERRER));
        startActivity(it);
    }

    //用户取消，主动取消手势密码验证
    private void cancelUnlock(){
        // Shared by the Back key and task cancellation; the fire intent goes back as result data.
        setResult(UNLOCK_CANCELED,mFireIntent);
        finish();
    }

    /**
     * Counts one server rejection against the global limit of 5. Example: a stored count of 3
     * becomes 4 and returns 1. With a stored count of 4, 4+1 reaches 5: for either known reason
     * the pattern is cleared, the counter reset to 0, `UNLOCK_BACK_WITH_NEW_INTENT` set and the
     * main intent started. The screen finishes in every case and returns 0.
     */
    private int judgeFailTimes(){

        int nowFailure = LockPatternUtils.getCurrentFailureTimes();

        if (nowFailure + 1 >= 5) {
            switch(mFireReason){
                case UNLOCK_GENSTURE_PASSWORD_FOR_UPDATE:
                case UNLOCK_GENSTURE_PASSWORD_FOR_AUTH:
                    App.getInstance().getLockPatternUtils().clearLockPattern();
                    LockPatternUtils.setCurrentFailureTimes(0);
                    setResult(UNLOCK_BACK_WITH_NEW_INTENT, mFireIntent);
                    ClearBack2MainActivity();
                    break;
                default:
                    break;
            }
            UnlockGesturePasswordActivity.this.finish();
            // Pinned to the limit so the returned remaining count is 0, never negative.
            nowFailure = 5;
        } else {
            nowFailure++;
            LockPatternUtils.setCurrentFailureTimes(nowFailure);
        }
        // When the limit is reached, this returns 0.
        return 5 - nowFailure;
    }

    /**
     * Resets the counter first so the next check starts with all five attempts. `FOR_AUTH` returns
     * success with a toast. `FOR_UPDATE` sets no result: if the main view is on the login URL it
     * goes back one page, then opens the pattern-creation screen. Every branch finishes this
     * screen.
     */
    private void finshWhenSuccess(){
        // reset failure to 0
        LockPatternUtils.setCurrentFailureTimes(0);
        Intent intent = null;
        switch (mFireReason){
            case UNLOCK_GENSTURE_PASSWORD_FOR_AUTH:
                setResult(UNLOCK_SUCCESS, mFireIntent);
                showToast(getResources().getString(
                        R.string.lockpattern_prompt_success));
                break;
            case UNLOCK_GENSTURE_PASSWORD_FOR_UPDATE:
            {
                //检查当前View是否需要跳回原主页面
                if(App.getInstance().getMainActiveInstance().URL().startsWith(App.loginUrl())){
                    //需要回退一下
                    App.getInstance().getMainActiveInstance().GoBack();
                }
                intent = new Intent(this,CreateGesturePasswordActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
        finish();
    }

    /**
     * Clears `mErrorCause` so that `onPostExecute` judges only this attempt; the active user must
     * exist here because its uid is read directly.
     */
    private void unlockGesturePattern(List<LockPatternView.Cell> pattern){
        mErrorCause = "";
        String password = App.getInstance().getLockPatternUtils().getPassword(pattern);
        String IMEI = App.getInstance().getIMEI();
        mUnlockTask = new CheckPasswordForUnlockTask(IMEI,password,App.getInstance().getDBManager().getActiveUser().getUid(),2);
        mUnlockTask.execute((Void) null);
    }

    // 提交解锁请求
    private boolean postUnlockReq(String password,String IMEI,long uid,long type) {
        // Runs on the worker thread with a new client per call: 20 s connect and read timeouts, an
        // 8 KB socket buffer and redirects followed; the client is shut down in `finally`.
        String url = App.gestureUnlockUrl();
        // The first-level domain of the URL is the scope used when cookies are synced back after
        // success.
        String domain = xrUtils.getUrlLevel1Domain(url);
        boolean success = false;
        String result = "";

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, true);// redirect enable

        // UserAgent
        HttpProtocolParams.setUserAgent(params, xrUtils.getUserAgentString());

        // Server
        HttpClient client = new DefaultHttpClient(params);

        // The store is attached to the request context so cookies are sent with the request and
        // cookies set by the server land in it; it is read back on success.
        CookieStore cookieStore = App.getInstance().GetCookieStore();

        BasicHttpContext context = new BasicHttpContext();
        // Sends a copy of the app's cookies; on success the copy, with any cookies the server set,
        // is synced back to the app below.
        context.setAttribute("http.cookie-store", cookieStore);

        HttpPost httpPost = new HttpPost(url);
        UrlEncodedFormEntity formEntity;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Four form fields, URL-encoded as UTF-8: password string, IMEI, uid and type.
        nameValuePairs.add(new BasicNameValuePair("pass", password));
        nameValuePairs.add(new BasicNameValuePair("imei", IMEI));
        nameValuePairs.add(new BasicNameValuePair("uid", String.valueOf(uid)));
        nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(type)));

        // The password is masked in the log; the other fields are logged as they are.
        xrLog.d(TAG, "postUnlockReq,pass[***],imei[" + IMEI +
                "],uid[" + uid + "],type["+ type + "]" );
        try {
            formEntity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");

            httpPost.setEntity(formEntity);
            HttpResponse httpResponse = client.execute(httpPost, context);

            /*读取返回数据*/
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                String line;

                while ((line = bufferedReader.readLine()) != null)
                    result = result + line;
                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObj = (JSONObject) jsonParser.parse(result);
                // A "state" of 1 means accepted; any other value is a service rejection.
                int jsonResult = Integer.parseInt(jsonObj.get("state").toString());

                xrLog.d(
                        TAG,
                        "postUnlockReq,response:" + result);

                bufferedReader.close();
                User user = null;
                // On acceptance the context's cookies are synced into the app and a `User` is
                // built from "userId" and "name"; otherwise `user` stays null.
                if (jsonResult == 1) {
                    success = true;
                    // 同步Cookies
                    List<Cookie> cookies = cookieStore.getCookies();
                    App.getInstance().SyncCookies(cookies, domain);

                    // 创建用户数据
                    user = new User();
                    int userId = Integer.parseInt(jsonObj.get("userId").toString());
                    user.setUid(userId);
                    user.setName(jsonObj.get("name").toString());
                } else {
                    //服务逻辑错误
                    success = false;
                    mErrorCause = getString(R.string.unlock_service_error_message);
                }
                // 同步当前账户
                App.getInstance().SyncActiveUser(user);
            } else {
                success = false;
                xrLog.d(TAG, "解锁失败，错误代码:" + httpResponse.getStatusLine().getStatusCode());
                // A non-200 reply uses the status line text as the message, so the UI shows it
                // directly without counting a failure.
                mErrorCause = httpResponse.getStatusLine().toString();
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding, protocol, I/O and JSON parse errors all map to the network error message,
            // and none of them counts toward the limit.
            e.printStackTrace();
            success = false;
            mErrorCause = getString(R.string.unlock_net_error_message);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            success = false;
            mErrorCause = getString(R.string.unlock_net_error_message);
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
            mErrorCause = getString(R.string.unlock_net_error_message);
        } catch (ParseException e){
            e.printStackTrace();
            success = false;
            mErrorCause = getString(R.string.unlock_net_error_message);
        } finally {
            // Runs whether the request succeeded or threw, releasing the connections of this
            // call's client.
            client.getConnectionManager().shutdown();
        }

        return success;
    }

    /*判断实例是否存在*/
    public static boolean IsInstanceExist(){
        // True while any instance is between `onCreate` and `onDestroy`, whatever its reason.
        return mInstanceCount > 0;
    }

    private void FireGestureManager(){
        // Opens the pattern manager for a result; the reply arrives in `onActivityResult` under
        // `GESTURE_MANAGE_ACTIVITY_REQ_CODE`.
        Intent intent = new Intent();
        intent.setClass(this, LockPatternManagerActivity.class);
        startActivityForResult(intent, GESTURE_MANAGE_ACTIVITY_REQ_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the manager returns `UNLOCK_SUCCESS`, this screen returns `UNLOCK_USE_COMMON_LOGIN`.
        // Any other result returns `UNLOCK_SUCCESS` only when the app reports a login; otherwise
        // the screen stays open for another attempt.
        xrLog.d(TAG,"onActivityResult,requestCode[" + requestCode +"],resultCode[" + resultCode +"]");
        switch (requestCode) {
            case GESTURE_MANAGE_ACTIVITY_REQ_CODE:
                // 将 要求 登录信息 在这里统一处理
                switch (resultCode){
                    case UNLOCK_SUCCESS:
                        setResult(UNLOCK_USE_COMMON_LOGIN);
                        finish();
                        break;
                    default:
                        xrLog.d(TAG,"isLogin?[" + App.getInstance().isLogin()+"]");
                        if(App.getInstance().isLogin()){
                            setResult(UNLOCK_SUCCESS);
                            finish();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Reacts to the pattern view's drawing events; only a finished pattern leads to a server
     * request.
     */
    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            // A new stroke cancels any pending delayed clear so that it cannot wipe the pattern
            // being drawn.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
            patternInProgress();
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            if (pattern == null)
                return;
            // A pattern of fewer than 4 cells is rejected locally with no request and no failure
            // counted, and it is cleared after 1 s instead of the 2 s used after a server failure.
            if (pattern.size() < 4) {
                showToast(getString(R.string.lockpattern_recording_incorrect_too_short));
                mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                mLockPatternView.postDelayed(
                        mClearPatternRunnable,
                        1000);
            } else {
                unlockGesturePattern(pattern);
            }
        }

        private void patternInProgress() {
        }
    };

    /**
     * 清除手势图案
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        // Posted with a delay after a wrong pattern and removed again when drawing starts or the
        // view clears itself.
        public void run() {
            mLockPatternView.clearPattern();
        }
    };

}
