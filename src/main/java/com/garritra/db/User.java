/*
 * Plain data holder for one account's state: an id, a display name and a set of flags and counters
 * for verification, VIP status, trade password, gesture login and failed attempts. Instances are
 * filled through the setters when rows are read from the user table in xrDBManager, and the same
 * getters supply the values written back. copy() moves state between two objects without going
 * through storage.
 */
package com.garritra.db;

public class User {
	private final String TAG = "xr.UserInfo";
	private long uid; 
	private String name = "";
	private boolean vip = false;
	private boolean isCheckedBankCard= false;
	private boolean isCheckedMobile= false;
	private boolean isCheckedEmail= false;
	private boolean isCheckedIdentification=false;
	private boolean hasTradePassword=false;
	private int notesNUm=0;
	private boolean isActive=false;
	private boolean isGestrueRegistered=false;
	private int failedTimes=0;
	private boolean isLogin=false;
	private boolean isGestrureCreatePromptCanceled=false;
	private boolean isGestureLoginTempDisabled=false;

	/**
	 * Sets the id, name and active flag from the arguments and resets every other flag and counter
	 * to false or 0. isGestrueRegistered is not assigned here and keeps its field initializer of
	 * false.
	 */
	public User(long _uid,String Name, boolean _isActive) {

		uid=_uid;
		name=Name;
		isActive=_isActive;
		vip = false;
		isCheckedBankCard= false;
		isCheckedMobile= false;
		isCheckedEmail= false;
		isCheckedIdentification=false;
		hasTradePassword=false;
		notesNUm=0;
		failedTimes=0;
		isLogin=false;
		isGestrureCreatePromptCanceled=false;
		isGestureLoginTempDisabled=false;
	}
	
	/**
	 * Leaves every field at its initializer (uid 0, name empty, all flags false, counters 0);
	 * xrDBManager uses this form and then fills the fields from a cursor row.
	 */
	public User() {

	}
	
	/**
	 * Overwrites this object's fields with those of another. isLogin and
	 * isGestrureCreatePromptCanceled are not copied and keep this object's current values. The
	 * name String is shared rather than duplicated.
	 */
	public void copy(User another){
		
		uid=another.uid;
		name=another.name;
		vip = another.getVip();
		isCheckedBankCard= another.getIsCheckedBankCard();
		isCheckedMobile= another.getIsCheckedMobile();
		isCheckedEmail= another.getIsCheckedEmail();
		isCheckedIdentification=another.getIsCheckedIdentification();
		hasTradePassword=another.gethasTradePassword();
		failedTimes=another.getFailedTimes();
		notesNUm = another.getNotesNum();
		isActive=another.getIsActive();
		isGestrueRegistered=another.getIsGestureRegistered();
		isGestureLoginTempDisabled=another.getIsGestureLoginTempDisabled();
	}

	public boolean getIsGestrureCreatePromptCanceled() {
		return isGestrureCreatePromptCanceled;
	}

	public void setIsGestrureCreatePromptCanceled(boolean value) {
		this.isGestrureCreatePromptCanceled = value;
	}
	public boolean getIsGestureLoginTempDisabled() {
		return isGestureLoginTempDisabled;
	}

	public void setIsGestureLoginTempDisabled(boolean value) {
		this.isGestureLoginTempDisabled = value;
	}

	public boolean getIsLogin() {
		return isLogin;
	}

	public void setIsLogin(boolean value) {
		this.isLogin = value;
	}

	/**
	 * Count of failed login attempts; xrDBManager stores it in the failedTimes column and reads it
	 * back from there.
	 */
	public int getFailedTimes() {
		return failedTimes;
	}

	public void setFailedTimes(int value) {
		this.failedTimes = value;
	}

	/**
	 * Reads notesNUm; the setter keeps the field's own spelling (setNotesNUm), so both names have
	 * to be used together when searching for callers.
	 */
	public int getNotesNum() {
		return notesNUm;
	}

	public void setNotesNUm(int value) {
		this.notesNUm = value;
	}

	public boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(boolean value) {
		this.isActive = value;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long value) {
		this.uid = value;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public boolean getVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}
	
	public boolean getIsCheckedBankCard() {
		return isCheckedBankCard;
	}

	public void setIsCheckedBankCard(boolean value) {
		this.isCheckedBankCard = value;
	}
	
	public boolean getIsCheckedMobile() {
		return isCheckedMobile;
	}

	public void setIsCheckedMobile(boolean value) {
		this.isCheckedMobile = value;
	}
	
	public boolean getIsCheckedEmail() {
		return isCheckedEmail;
	}

	public void setIsCheckedEmail(boolean value) {
		this.isCheckedEmail = value;
	}
	
	public boolean getIsCheckedIdentification() {
		return isCheckedIdentification;
	}

	public void setIsCheckedIdentification(boolean value) {
		this.isCheckedIdentification = value;
	}
	
	public boolean gethasTradePassword() {
		return hasTradePassword;
	}

	public void sethasTradePassword(boolean value) {
		this.hasTradePassword = value;
	}
	
	/**
	 * The field is spelled isGestrueRegistered, but the accessors and the database column use
	 * isGestureRegistered.
	 */
	public boolean getIsGestureRegistered() {
		return isGestrueRegistered;
	}

	public void setIsGestureRegistered(boolean value) {
		this.isGestrueRegistered = value;
	}

	
}
