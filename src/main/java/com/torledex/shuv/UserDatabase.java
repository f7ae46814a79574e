/*
 * Keeps one SQLiteOpenHelper for the signed-in user, whose name comes from the Prefs preferences.
 * A new database is seeded from the bundled shuv.sqlite asset, and the NonMsg column is added to
 * Messages when a copy lacks it. The getWritableDatabase and close overrides keep a count of opens
 * so the helper closes only when the count returns to zero.
 */
package com.torledex.shuv;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserDatabase extends SQLiteOpenHelper {
	
	private static UserDatabase instance = null;
	private static String databaseName;
	private String user;
	private int openCount;

	private UserDatabase(Context context) {
		super(context, databaseName, null, 1);
	
		//1. check if the database already exists
		boolean bDbExist = context.getDatabasePath(databaseName).exists();
		if(!bDbExist) {
			//2. create a database
			this.getWritableDatabase().close();
			openCount = 0;
			try {
				//3. open input stream from where we
				//get the database
				InputStream mInput = context.getAssets().open("shuv.sqlite");
				OutputStream mOutput = new FileOutputStream(context.getDatabasePath(databaseName));
				byte[] mBuffer = new byte[1024];
				int mLength;
				while((mLength= mInput.read(mBuffer))>0) {
					mOutput.write(mBuffer,0,mLength);
				}
				mOutput.flush();
				mOutput.close();
				mInput.close();
			} catch(IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void onCreate(SQLiteDatabase db) {}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	public static synchronized UserDatabase getInstance(Context context) {
		SharedPreferences pref = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		String newUser = pref.getString("user", null);
		// A user name that differs only in letter case keeps the current instance.
		if(newUser == null)
			return null;
		else if(instance == null || !newUser.equalsIgnoreCase(instance.user)) {
			databaseName = newUser + "_shuv.sqlite";
			instance = new UserDatabase(context.getApplicationContext());
			instance.user = newUser;
			SQLiteDatabase db = instance.getWritableDatabase();
			boolean exists = false;
			// Column 1 of each table_info row is the column name; existing rows get NonMsg set to
			// 0.
			Cursor cursor = db.rawQuery("PRAGMA table_info(Messages)", null);
			while(cursor.moveToNext()) {
				String colName = cursor.getString(1);
				if(colName.equals("NonMsg")) {
					exists = true;
					break;
				}
			}
			cursor.close();
			if(!exists) {
				db.execSQL("ALTER TABLE Messages ADD COLUMN NonMsg NUMERIC");
				db.execSQL("UPDATE Messages SET NonMsg = 0");
			}
			// Trace: the getWritableDatabase call above raised the count from 0 to 1, and this
			// close returns it to 0, which closes the connection.
			instance.close();
		}
		return instance;
	}

	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		openCount++;
		return db;
	}
	
	public synchronized void close() {
		openCount--;
		if(openCount == 0)
			super.close();
	}
}
