/*
 * Keeps the signed-in user's state. The login flag, name, VIP and verification flags,
 * trade-password flag and notes count live in memory, while the uid is stored in the "Settings"
 * shared preferences. Changes to login state or uid are pushed to App's list of
 * xrAppStatusObserver, and a login with no stored uid triggers App.AsyncGetUserInfo. clear resets
 * only the in-memory fields; it leaves the stored uid untouched and notifies no one.
 */
package com.garritra.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garritra.lock.view.LockPatternUtils;

import java.util.List;

public class UserInfo {

    private final String TAG = "xr.UserInfo";

    private boolean isLogin = false;
    private String uname = "";
    private boolean vip = false;

    private boolean isCheckedBankCard = false;
    private boolean isCheckedMobile = false;
    private boolean isCheckedEmail = false;
    private boolean isCheckedIdentification = false;

    private boolean hasTradePassword = false;

    private int notesNUm = 0;

    /**
     * This is static, so every instance shares it: the first setIsLogin call in the process
     * notifies observers even when the value equals the current one.
     */
    private static boolean firstLoginUpdate = true;
    private static boolean firstUidUpdate = true;


    public UserInfo() {}

    public int getNotesNum() {
        return notesNUm;
    }

    public void setNotesNUm(int num) {notesNUm = num;}

    public boolean getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean value) {
        synchronized (this) {
            if (value) {
                // 每次登录成功，都清空计数信息
                LockPatternUtils.setCurrentFailureTimes(0);
            }

            // It is computed before isLogin is updated, so it is true only on a false-to-true
            // transition while the stored uid is empty.
            boolean needGetUserInfo = !this.isLogin && value && TextUtils.isEmpty(getUid());

            if (value != this.isLogin || firstLoginUpdate) {

                firstLoginUpdate = false;

                List<xrAppStatusObserver> observers = App.getInstance().geAppStatusObservers();
                if (observers != null) {
                    for (xrAppStatusObserver observer : observers) {
                        // Observers run before the field changes and receive the new value plus
                        // the old one still held in isLogin; for example, a very first
                        // setIsLogin(false) still notifies, passing (false, false).
                        observer.onLoginStatusChanged(value, this.isLogin);
                    }
                }
            }
            this.isLogin = value;

            // 登录态变更后，如果未设置用户身份，从服务器上同步用户基础信息
            if (needGetUserInfo) {
                App.getInstance().AsyncGetUserInfo();
            }
        }
    }

    public String getUid() {
        String uid;
        synchronized (this) {
            String STORE_NAME = "Settings";
            SharedPreferences settings;
            settings = App
                    .getInstance()
                    .getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
            // The uid is read fresh from preferences on every call; "" is returned when none has
            // been saved.
            uid = settings.getString("uid", "");
        }
        return uid;
    }

    public void setUid(String uid) {
        synchronized (this) {
            String olduid = this.getUid();
            xrLog.d(TAG, "setUID,new id[" + uid + "],old id[" + olduid + "]");

            String STORE_NAME = "Settings";
            SharedPreferences settings = App.getInstance().getSharedPreferences(
                    STORE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("uid", uid);
            // commit writes synchronously, so a getUid call right after this sees the new value.
            editor.commit();

            // uid must not be null, since equals is called on it after the write. Observers hear
            // only real changes and receive the previous uid, for example "" on the first
            // assignment.
            if (!uid.equals(olduid)) {

                List<xrAppStatusObserver> observers = App.getInstance().geAppStatusObservers();
                if (observers != null) {
                    for (xrAppStatusObserver observer : observers) {
                        observer.onUserIDChanged(olduid);
                    }
                }
            }
        }
    }

    public String getUName() {
        return uname;
    }

    public void setUName(String value) {
        this.uname = value;
    }

    public boolean getVip() {
        return vip;
    }

    public void setVip(boolean value) {
        this.vip = value;
    }

    public boolean getIsCheckedBankCard() {
        return this.isCheckedBankCard;
    }

    public void setIsCheckedBankCard(boolean value) {

        this.isCheckedBankCard = value;
    }

    public boolean getIsCheckedMobile() {
        return this.isCheckedMobile;
    }

    public void setIsCheckedMobile(boolean value) {

        this.isCheckedMobile = value;
    }

    public boolean getIsCheckedEmail() {
        return this.isCheckedEmail;
    }

    public void setIsCheckedEmail(boolean value) {

        this.isCheckedEmail = value;
    }

    public boolean getIsCheckedIdentification() {
        return this.isCheckedIdentification;
    }

    public void setIsCheckedIdentification(boolean value) {

        this.isCheckedIdentification = value;
    }

    public boolean gethasTradePassword() {
        return this.hasTradePassword;
    }

    public void sethasTradePassword(boolean value) {

        this.hasTradePassword = value;
    }

    public void clear() {
        isLogin = false;
        uname = "";
        vip = false;

        isCheckedBankCard = false;
        isCheckedMobile = false;
        isCheckedEmail = false;
        isCheckedIdentification = false;

        hasTradePassword = false;

        notesNUm = 0;
    }
}
