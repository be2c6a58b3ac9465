/*
 * Takes a new unlock pattern in two drawings and registers it with the server. The pattern
 * listener keeps the first drawing in mChosenPattern and compares the second by its hex digest
 * from LockPatternUtils. On a match it starts RegisterPasswordTask with the active user's uid. The
 * task's reply either marks that user's row as gesture-registered and finishes, or clears
 * mChosenPattern so both drawings start over. A static counter lets other code ask whether an
 * instance is alive.
 */
package com.garritra.lock.pattern;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.garritra.R;
import com.garritra.db.User;
import com.garritra.global.App;
import com.garritra.global.HttpClient;
import com.garritra.global.xrUIHandler;
import com.garritra.lock.view.LockPatternUtils;
import com.garritra.lock.view.LockPatternView;
import com.garritra.ui.FunctionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * 手势密码创建
 * 流程：绘制图案（至少4个点），再次绘制确认，一致后向服务器注册；成功则标记当前用户已注册并关闭自己
 * */
public class CreateGesturePasswordActivity extends FunctionActivity {
    /**
     * Shared by all instances: onCreate increments it and onDestroy decrements it, so it is above
     * zero while any instance is created and not yet destroyed.
     */
    private static int mInstanceCount = 0;
    private LockPatternView mLockPatternView;
    private TextView mHeadTextView;
    private Animation mShakeAnim;
    private xrUIHandler mUIHandler;
    // 第一次绘制的图案，等待确认
    private List<LockPatternView.Cell> mChosenPattern = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mInstanceCount++;
        mUIHandler = new xrUIHandler(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesturepassword_create);
        mHeadTextView = (TextView) findViewById(R.id.gesturepwd_create_text);
        mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x);
        mLockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
        mLockPatternView.setOnPatternListener(mChooseNewLockPatternListener);
        mLockPatternView.setTactileFeedbackEnabled(true);
    }

    @Override
    protected void onDestroy() {
        mInstanceCount--;
        super.onDestroy();
    }

    /*判断实例是否存在*/
    public static boolean IsInstanceExist() {
        return mInstanceCount > 0;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 用户取消创建，本次登录期间不再提示
            App.getInstance().setGestureCreationTempDisabled(true);
            // RESULT_CANCELED tells the caller no pattern was made; returning true consumes the
            // back key, so the default handling does not also run.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows the message in red (0xffff0000) with a shake and puts the grid in Wrong mode; after
     * 1000 ms the pending runnable clears the pattern, which also returns the grid to Correct
     * mode.
     */
    private void showError(String message) {
        mHeadTextView.setText(message);
        mHeadTextView.setTextColor(0xffff0000);
        mHeadTextView.startAnimation(mShakeAnim);
        mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        mLockPatternView.postDelayed(mClearPatternRunnable, 1000);
    }

    /**
     * 向服务器注册手势密码, 使用AsyncTask异步执行
     */
    public class RegisterPasswordTask extends AsyncTask<Void, Void, JSONObject> {
        private final JSONObject mParams = new JSONObject();
        private final long mUid;

        /**
         * The request carries the digest as "pass", the IMEI, the uid as a string and type "1";
         * the uid is also kept so the local row can be marked once the server accepts.
         */
        RegisterPasswordTask(String password, long uid) {
            mUid = uid;
            mParams.put("pass", password);
            mParams.put("imei", App.getInstance().getIMEI());
            mParams.put("uid", String.valueOf(uid));
            mParams.put("type", "1");
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            mUIHandler.showModalProgress(true);
            return HttpClient.SyncCall(App.gestureRegisterUpdateUrl(), mParams);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            mUIHandler.showModalProgress(false);
            // "state" is parsed from its string form, so a number or a text value both work; only
            // 1 counts as success.
            long state = Long.parseLong(String.valueOf(result.get("state")));
            if (state == 1) {
                App.getInstance().getDBManager().updateGestureRegistered(mUid, true);
                Toast.makeText(CreateGesturePasswordActivity.this, R.string.lockpattern_prompt_created, Toast.LENGTH_SHORT).show();
                setResult(UnlockGesturePasswordActivity.UNLOCK_SUCCESS);
                finish();
            } else {
                // 服务端拒绝时显示其消息，其它为网络错误；重新绘制
                mChosenPattern = null;
                showError(state == 0 ? String.valueOf(result.get("msg")) : getString(R.string.unlock_net_error_message));
            }
        }
    }

    protected LockPatternView.OnPatternListener mChooseNewLockPatternListener = new LockPatternView.OnPatternListener() {

        public void onPatternStart() {
            // Dropping the pending clear stops the timer set by showError from wiping a drawing
            // the user has just begun.
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCleared() {
            mLockPatternView.removeCallbacks(mClearPatternRunnable);
        }

        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        }

        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            // A drawing of fewer than 4 cells leaves mChosenPattern alone, so a short drawing
            // during confirmation keeps the first pattern.
            if (pattern.size() < 4) {
                showError(getString(R.string.lockpattern_recording_incorrect_too_short));
            } else if (mChosenPattern == null) {
                // The first drawing is stored and the grid cleared at once, so the next full
                // drawing is taken as the confirmation.
                mChosenPattern = new ArrayList<LockPatternView.Cell>(pattern);
                mHeadTextView.setText(R.string.lockpattern_prompt_confirm);
                mLockPatternView.clearPattern();
            } else {
                LockPatternUtils utils = App.getInstance().getLockPatternUtils();
                String password = utils.getPassword(pattern);
                // The two drawings are compared by digest, and the digest follows the drawing
                // order: the same four cells drawn in another order do not match.
                if (password.equals(utils.getPassword(mChosenPattern))) {
                    User user = App.getInstance().getDBManager().getActiveUser();
                    // Without an active user the uid sent is 0.
                    new RegisterPasswordTask(password, user == null ? 0 : user.getUid()).execute((Void) null);
                } else {
                    // A mismatch drops the first drawing, so the user has to draw and confirm
                    // again from the start.
                    mChosenPattern = null;
                    showError(getString(R.string.lockpattern_prompt_mismatch));
                }
            }
        }
    };

    /**
     * 清除手势图案
     */
    private Runnable mClearPatternRunnable = new Runnable() {
        public void run() {
            mLockPatternView.clearPattern();
        }
    };
}
