/*
 * Listener for foreground and background switches, and for login and uid changes raised by
 * UserInfo.
 */
package com.garritra.global;

public interface xrAppStatusObserver {
    public void onForeground2Background();
    public void onBackground2Foreground();
    public void onLoginStatusChanged(boolean newstatus,boolean oldstatus);
    public void onUserIDChanged(String useroldid);
}
