package com.garritra.lock.view;

import android.content.Context;

import com.garritra.db.User;
import com.garritra.db.xrDBManager;
import com.garritra.global.App;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Gesture password state of the active user, kept on the user's database row: the failure count
 * and whether a pattern is registered. The pattern itself is only sent to the server, as a digest.
 */
public class LockPatternUtils {
	private Context mContext;

	public LockPatternUtils(Context context) {
		mContext = context;
	}

	private static User getActiveUser() {
		xrDBManager dbManager = App.getInstance().getDBManager();
		return dbManager == null ? null : dbManager.getActiveUser();
	}

	/**
	 * Failed unlock attempts of the active user; 0 without an active user.
	 */
	public static int getCurrentFailureTimes() {
		User user = getActiveUser();
		return user == null ? 0 : user.getFailedTimes();
	}

	public static void setCurrentFailureTimes(int times) {
		User user = getActiveUser();
		if (user != null) {
			App.getInstance().getDBManager().setUserFailedtimes(user.getUid(), times);
		}
	}

	/**
	 * SHA-1 of the cell indices (row * 3 + column) in drawing order.
	 */
	public static byte[] patternToHash(List<LockPatternView.Cell> pattern) {
		if (pattern == null) {
			return null;
		}
		byte[] indices = new byte[pattern.size()];
		for (int i = 0; i < pattern.size(); i++) {
			LockPatternView.Cell cell = pattern.get(i);
			indices[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(indices);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The "pass" sent to the server: the pattern's digest in lower-case hex.
	 */
	public String getPassword(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (byte b : patternToHash(pattern)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public void clearLockPattern() {
		User user = getActiveUser();
		if (user != null) {
			App.getInstance().getDBManager().updateGestureRegistered(user.getUid(), false);
		}
	}

	public boolean acitveUserHasLockPatternRegistered() {
		User user = getActiveUser();
		return user != null && user.getIsGestureRegistered();
	}
}
