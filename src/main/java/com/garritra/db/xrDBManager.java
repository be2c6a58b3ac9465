/*
 * Wraps the SQLite "user" table: the constructor opens a writable database, and later calls
 * insert, update, delete and read rows as User objects through that one shared handle until
 * closeDB() closes it. Boolean fields are stored as 1/0 integers and read back as true only when
 * the stored value is exactly 1. Writes that touch several rows or columns run inside a
 * beginTransaction / setTransactionSuccessful / endTransaction block. If setTransactionSuccessful
 * is not reached, endTransaction rolls the work back. setActiveUser marks one row as current, and
 * getActiveUser reads that row back.
 */
package com.garritra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class xrDBManager {

	private xrDBHelper helper;
	/**
	 * Single database handle shared by every method; it stays open from construction until
	 * closeDB().
	 */
	private SQLiteDatabase db;

	public xrDBManager(Context context) {
		helper = new xrDBHelper(context);
		// 因为getWritableDatabase内部调用了mContext.openOrCreateDatabase(mName, mEnableWriteAheadLogging, mFactory);
		// 所以要确保context已初始化,我们可以把实例化DBManager的步骤放在Activity的onCreate里
		db = helper.getWritableDatabase();
	}

	/**
	 * add users
	 * 
	 * @param users
	 */
	public void add(List<User> users) {
		db.beginTransaction(); // 开始事务
		try {
			for (User user : users) {
				// isActive and isGestureLoginTempDisabled are not in this column list, so inserted
				// rows get whatever the table definition gives them; setActiveUser and
				// setUserGestureTempDiabled set these columns afterwards. If one insert throws,
				// the loop stops before setTransactionSuccessful, and the whole batch is rolled
				// back.
				db.execSQL("INSERT INTO user (name ,uid,vip,isCheckedBankCard,isCheckedMobile ,isCheckedEmail,isCheckedIdentification ,hasTradePassword ,notesNUm ,isGestureRegistered,failedTimes) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { 	
							user.getName(), 
							user.getUid(),
							user.getVip()?1:0, 
							user.getIsCheckedBankCard()?1:0, 
							user.getIsCheckedMobile()?1:0,
							user.getIsCheckedEmail()?1:0,
							user.getIsCheckedIdentification()?1:0,
							user.gethasTradePassword()?1:0, 
							user.getNotesNum(),
							user.getIsGestureRegistered()?1:0,
							user.getFailedTimes()
							});
			}
			db.setTransactionSuccessful(); // 设置事务成功完成
		} finally {
			db.endTransaction(); // 结束事务
		}
	}
	public void updateUName(long uid,String name)//update name
	{
		ContentValues cv = new ContentValues();// 实例化ContentValues
		cv.put("name",name);
		// Matches by uid through a bound argument; if no row has that uid, nothing is changed and
		// no error is raised.
		db.update("user", cv, "uid = ?", new String[]{String.valueOf(uid)});
	}
	/**
	 * update GestureRegistered flag
	 * 
	 */
	public void updateGestureRegistered(long uid,boolean flag)//update isGestureRegistered
	{
		ContentValues cv = new ContentValues();// 实例化ContentValues
		cv.put("isGestureRegistered", flag?1:0);
		db.update("user", cv, "uid = ?", new String[]{String.valueOf(uid)});
	}

	public void deleteUser(User user)//delete a user from current users
	{
		// Only the User's uid is used; the other fields of the passed object play no part in the
		// match.
		db.delete("user", "uid = ?", new String[]{String.valueOf(user.getUid())});
	}
	/**
	 * query all users, return list
	 * 
	 * @return List<User>
	 */
	public List<User> query() {
		ArrayList<User> users = new ArrayList<User>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			User user = new User();
			// isActive is not read here, so every returned User has isActive false, whatever the
			// row holds.
			user.setUid(c.getLong(c.getColumnIndex("uid")));
			user.setName(c.getString(c.getColumnIndex("name")));
			// A stored value of 1 gives true; 0, or any other number such as 2, gives false.
			user.setVip(c.getInt(c.getColumnIndex("vip"))==1?true:false);
			user.setIsCheckedBankCard(c.getInt(c.getColumnIndex("isCheckedBankCard"))==1?true:false);
			user.setIsCheckedMobile(c.getInt(c.getColumnIndex("isCheckedMobile"))==1?true:false);
			user.setIsCheckedEmail(c.getInt(c.getColumnIndex("isCheckedEmail"))==1?true:false);
			user.setIsCheckedIdentification(c.getInt(c.getColumnIndex("isCheckedIdentification"))==1?true:false);
			user.sethasTradePassword(c.getInt(c.getColumnIndex("hasTradePassword"))==1?true:false);
			user.setNotesNUm(c.getInt(c.getColumnIndex("notesNUm")));
			user.setIsGestureRegistered(c.getInt(c.getColumnIndex("isGestureRegistered"))==1?true:false);
			user.setFailedTimes(c.getInt(c.getColumnIndex("failedTimes")));
			user.setIsGestureLoginTempDisabled(c.getInt(c.getColumnIndex("isGestureLoginTempDisabled"))==1?true:false);
			users.add(user);
		}
		// The cursor is closed only after all rows are copied, so the returned list does not
		// depend on it. An empty table gives an empty list, not null.
		c.close();
		return users;
	}

	/**
	 * query all users, return cursor
	 * 
	 * @return Cursor
	 */
	public Cursor queryTheCursor() {
		// The caller owns the returned cursor and must close it; query() does this itself.
		Cursor c = db.rawQuery("SELECT * FROM user", null);
		return c;
	}

	
	public User getActiveUser()//get the current active user
	{
		// Returns null when no row is active. If several rows have isActive=1, only the first row
		// the cursor returns is used.
		Cursor c = db.rawQuery("SELECT * FROM user where isActive=1", null);
		User user=null;
		if(c.getCount()>0)
		{
			c.moveToFirst();
			user=new User();
			user.setUid(c.getLong(c.getColumnIndex("uid")));
			user.setName(c.getString(c.getColumnIndex("name")));
			user.setVip(c.getInt(c.getColumnIndex("vip"))==1?true:false);
			user.setIsCheckedBankCard(c.getInt(c.getColumnIndex("isCheckedBankCard"))==1?true:false);
			user.setIsCheckedMobile(c.getInt(c.getColumnIndex("isCheckedMobile"))==1?true:false);
			user.setIsCheckedEmail(c.getInt(c.getColumnIndex("isCheckedEmail"))==1?true:false);
			user.setIsCheckedIdentification(c.getInt(c.getColumnIndex("isCheckedIdentification"))==1?true:false);
			user.sethasTradePassword(c.getInt(c.getColumnIndex("hasTradePassword"))==1?true:false);
			user.setNotesNUm(c.getInt(c.getColumnIndex("notesNUm")));
			user.setFailedTimes(c.getInt(c.getColumnIndex("failedTimes")));
			user.setIsGestureRegistered(c.getInt(c.getColumnIndex("isGestureRegistered"))==1?true:false);
			user.setIsGestureLoginTempDisabled(c.getInt(c.getColumnIndex("isGestureLoginTempDisabled"))==1?true:false);
		}
		c.close();
		return user;
	}
	public User getUser(long uid)//get user by uid
	{
		// The uid is a long, so the concatenated SQL is always a plain number. If no row has that
		// uid, null is returned.
		Cursor c = db.rawQuery("SELECT * FROM user where uid="+uid, null);
		User user=null;
		if(c.getCount()>0)
		{
			c.moveToFirst();
			user=new User();
			user.setUid(c.getLong(c.getColumnIndex("uid")));
			user.setName(c.getString(c.getColumnIndex("name")));
			user.setVip(c.getInt(c.getColumnIndex("vip"))==1?true:false);
			user.setIsCheckedBankCard(c.getInt(c.getColumnIndex("isCheckedBankCard"))==1?true:false);
			user.setIsCheckedMobile(c.getInt(c.getColumnIndex("isCheckedMobile"))==1?true:false);
			user.setIsCheckedEmail(c.getInt(c.getColumnIndex("isCheckedEmail"))==1?true:false);
			user.setIsCheckedIdentification(c.getInt(c.getColumnIndex("isCheckedIdentification"))==1?true:false);
			user.sethasTradePassword(c.getInt(c.getColumnIndex("hasTradePassword"))==1?true:false);
			user.setNotesNUm(c.getInt(c.getColumnIndex("notesNUm")));
			user.setFailedTimes(c.getInt(c.getColumnIndex("failedTimes")));
			user.setIsGestureRegistered(c.getInt(c.getColumnIndex("isGestureRegistered"))==1?true:false);
			user.setIsGestureLoginTempDisabled(c.getInt(c.getColumnIndex("isGestureLoginTempDisabled"))==1?true:false);
		}
		c.close();
		return user;
	}

	
	public int getUserFailedTimes(long uid)//get user's failed login times
	{
		// Falls back to 0 when the uid has no row, so a missing user looks the same as one with no
		// failed attempts.
		int failedTimes=0;
		User u=getUser(uid);
		if(u!=null)
			failedTimes=u.getFailedTimes();
		return failedTimes;
	}
	public void setUserFailedtimes(long uid,int times)//set user's times info
	{
		ContentValues updatedValues = new ContentValues();
		db.beginTransaction();
        try {
			updatedValues.put("failedTimes", times);
			String where = "uid="+uid;
			// The where clause is built by concatenation with no bound arguments, which is why
			// null is passed; an unknown uid updates nothing.
			db.update("user",updatedValues,where,null);
			db.setTransactionSuccessful();
        }
		finally {
            db.endTransaction();
        }
	}

	public void setActiveUser(long uid)//set the active user
	{
		ContentValues updatedValues = new ContentValues();
		db.beginTransaction();
        try {
        	//set all other users to non-active
			updatedValues.put("isActive", 0);
			// Both updates run in one transaction, so readers never see two active users or a
			// half-done switch. For uid 5: first every row except 5 is set to isActive=0, then the
			// same ContentValues, with isActive now replaced by 1, is applied to uid 5. If 5 has
			// no row, every user ends up inactive.
			String where = "uid!="+uid;
			db.update("user",updatedValues,where,null);
			//set current user to active
			updatedValues.put("isActive", 1);
			where = "uid="+uid;
			db.update("user",updatedValues,where,null);
			db.setTransactionSuccessful();
        }
		finally {
            db.endTransaction();
        }
	}
	public void setUserGestureTempDiabled(long uid,boolean disabled)//set user's login gesture temp disabled flag
	{
		ContentValues updatedValues = new ContentValues();
		db.beginTransaction();
        try {
			// Stored as 1 or 0; getUser, getActiveUser and query read the value back into
			// isGestureLoginTempDisabled.
			updatedValues.put("isGestureLoginTempDisabled", disabled?1:0);
			String where = "uid="+uid;
			db.update("user",updatedValues,where,null);
			db.setTransactionSuccessful();
        }
		finally {
            db.endTransaction();
        }
	}
	public void updateUser(User user)//update all the filed of user
	{
		ContentValues updatedValues = new ContentValues();
		db.beginTransaction();
        try {
        	// Writes every stored column except uid, which is used only as the key, and isActive,
        	// which only setActiveUser changes. A User whose uid has no row is not inserted; the
        	// update simply matches nothing.
        	updatedValues.put("name", user.getName());
        	updatedValues.put("vip", user.getVip()?1:0);
        	updatedValues.put("isCheckedBankCard", user.getIsCheckedBankCard()?1:0);
        	updatedValues.put("isCheckedMobile", user.getIsCheckedMobile()?1:0);
        	updatedValues.put("isCheckedEmail", user.getIsCheckedEmail()?1:0);
        	updatedValues.put("isCheckedIdentification", user.getIsCheckedIdentification()?1:0);
        	updatedValues.put("hasTradePassword", user.gethasTradePassword()?1:0);
        	updatedValues.put("notesNUm", user.getNotesNum());
        	updatedValues.put("failedTimes", user.getFailedTimes());
        	updatedValues.put("isGestureRegistered", user.getIsGestureRegistered()?1:0);
        	updatedValues.put("isGestureLoginTempDisabled", user.getIsGestureLoginTempDisabled()?1:0);
        	
			String where = "uid="+user.getUid();
			db.update("user",updatedValues,where,null);
			db.setTransactionSuccessful();
        }
		finally {
            db.endTransaction();
        }
	}

	/**
	 * close database
	 */
	public void closeDB() {
		// Must be the last call on this manager, because every other method uses the same handle.
		db.close();
	}
}
