package com.garritra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the user table that xrDBManager reads and writes. Flags are stored as 1 and 0;
 * isActive and isGestureLoginTempDisabled are not inserted by xrDBManager.add, so they default to 0.
 */
public class xrDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "garritra.db";
	private static final int DATABASE_VERSION = 1;

	public xrDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS user (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE, name TEXT, vip INTEGER DEFAULT 0, "
				+ "isCheckedBankCard INTEGER DEFAULT 0, isCheckedMobile INTEGER DEFAULT 0, isCheckedEmail INTEGER DEFAULT 0, "
				+ "isCheckedIdentification INTEGER DEFAULT 0, hasTradePassword INTEGER DEFAULT 0, notesNUm INTEGER DEFAULT 0, "
				+ "isActive INTEGER DEFAULT 0, isGestureRegistered INTEGER DEFAULT 0, failedTimes INTEGER DEFAULT 0, "
				+ "isGestureLoginTempDisabled INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
