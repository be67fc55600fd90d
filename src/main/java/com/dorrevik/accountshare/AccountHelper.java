/*
 * Stores and reads signed-in accounts in one SQLite table through a process-wide writable database
 * that is opened lazily. Every read goes through getUser, which calls init first, so reads open
 * the database on demand. The insert, update and delete helpers do not call init, and they return
 * 0 until an earlier call has set mDbHelper. Reads sort rows newest login first and skip rows
 * whose ENCRYPTED_STR is empty. saveUser is the write entry: it tries inserUser and falls back to
 * updateUser when that MID is already stored.
 */
package com.dorrevik.accountshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorrevik.accountshare.core.DBHelper;
import com.dorrevik.accountshare.core.UserColumns;

import java.util.ArrayList;
import java.util.List;

public class AccountHelper {
	public static final String SDK_DIR_NAME = "/dorrevik/SDK3.1/";
	public static final String SDK_FILE_NAME = "user.db.dorrevik";
	/**
	 * Table name shared by every query, insert, update and delete below.
	 */
	public static final String TABLE_USERS_NAME = "user";
	
	/**
	 * Both handles are shared statics set together by init. mExternalDB stays null when opening
	 * failed, which getUser checks before querying.
	 */
	private static DBHelper 	mDbHelper;
	private static SQLiteDatabase mExternalDB;

	/**
	 * Initialize the DB. When use AccountHelper,you must ensure the DB was initialize
	 */
	public static void init(Context context) {
		try {
			// The guard is on mExternalDB, so a failed attempt is retried on the next call.
			// Exceptions are printed and swallowed, so callers must check the handle rather than
			// expect an error.
			if (mExternalDB == null) {
				mDbHelper = new DBHelper(context);
				mExternalDB = mDbHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the lastest login account
	 * @return The account stored in database,or null if no account exist
	 */
	public static UserTO getLatestUser(Context context) {
		UserTO to = null;
		// Written as a literal column name, not through UserColumns, so it must be kept in step
		// with the column constant.
		String order = "LAST_LOGIN_TIME desc";
		Cursor cursor = getUser(context, UserColumns.getAll(), null, null, order);
		if (cursor == null) {
			return null;
		}
		try {
			String encryptedStr = null;
			long mid = 0;
			String token = null;
			String userName = null;
			String nickName = null;
			long lastLoginTime = 0;
			String loginStr = null;
			// Stops at the first row with a non-empty ENCRYPTED_STR. If the newest row has an
			// empty value and the second-newest has one, the second is returned. If no row
			// qualifies, the result stays null.
			while (cursor.moveToNext()) {
				encryptedStr = cursor.getString(cursor.getColumnIndex(UserColumns.ENCRYPTED_STR));
				if (!TextUtils.isEmpty(encryptedStr)) {
					to = new UserTO();
					to.setEncryptedStr(encryptedStr);
					mid = cursor.getLong(cursor.getColumnIndex(UserColumns.MID));
					to.setMid(mid);
					token = cursor.getString(cursor.getColumnIndex(UserColumns.TOKEN));
					to.setToken(token);
					userName = cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME));
					to.setUserName(userName);
					nickName = cursor.getString(cursor.getColumnIndex(UserColumns.NICKNAME));
					to.setNickName(nickName);
					lastLoginTime = cursor.getLong(cursor.getColumnIndex(UserColumns.LAST_LOGIN_TIME));
					to.setLastLoginTime(lastLoginTime);
					loginStr = cursor.getString(cursor.getColumnIndex(UserColumns.LOGIN_STR));
					to.setLoginStr(loginStr);
					break;
				}
			}
		} finally {
			// Closing in finally releases the cursor even when a column lookup throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return to;
	}
	
	/**
	 * Get all accounts stored in database
	 * @return The account list
	 */
	public static List<UserTO> getAllUserList(Context context) {
		// Callers always get a list, empty rather than null, when the database is unavailable or
		// the query fails.
		List<UserTO> users = new ArrayList<UserTO>();
		Cursor cursor = null;
		try {
			String order = "LAST_LOGIN_TIME desc";
			cursor = getUser(context, UserColumns.getAll(), null, null, order);
			if (cursor == null) {
				return users;
			}
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String encryptedStr = cursor.getString(cursor.getColumnIndex(UserColumns.ENCRYPTED_STR));
				if (!TextUtils.isEmpty(encryptedStr)) {
					UserTO to = new UserTO();
					to.setEncryptedStr(encryptedStr);
					long mid = cursor.getLong(cursor.getColumnIndex(UserColumns.MID));
					to.setMid(mid);
					String token = cursor.getString(cursor.getColumnIndex(UserColumns.TOKEN));
					to.setToken(token);
					String userName = cursor.getString(cursor.getColumnIndex(UserColumns.USERNAME));
					to.setUserName(userName);
					String nickName = cursor.getString(cursor.getColumnIndex(UserColumns.NICKNAME));
					to.setNickName(nickName);
					long lastLoginTime = cursor.getLong(cursor.getColumnIndex(UserColumns.LAST_LOGIN_TIME));
					to.setLastLoginTime(lastLoginTime);
					int isFast = cursor.getInt(cursor.getColumnIndex(UserColumns.IS_FAST));
					if (isFast == 1) {
					}
					String loginStr = cursor.getString(cursor.getColumnIndex(UserColumns.LOGIN_STR));
					to.setLoginStr(loginStr);
					users.add(to);
				}
				// The cursor advances outside the if, so skipped rows do not stall the loop.
				cursor.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * The caller owns the returned cursor and must close it. It is null when the database could
	 * not be opened or the query threw.
	 */
	private static Cursor getUser(Context context, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		init(context);
		if (mExternalDB == null) {
			return cursor;
		}
		try {
			cursor = mExternalDB.query(TABLE_USERS_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
		} catch (Exception e) {

		}
		return cursor;
	}

	/**
	 * Save user info to database,if the account already exist ,then update it
	 */
	public static void saveUser(Context context, UserTO to) {
		// Records without a positive MID are ignored silently, because MID is the key used for the
		// existence check and the update.
		if (to == null || to.getMid() <= 0) {
			return;
		}
		if (to.getLastLoginTime() <= 0) {
			// Mutates the caller's object. The current epoch millis makes a new row sort first in
			// getLatestUser.
			to.setLastLoginTime(System.currentTimeMillis());
		}
		// A false result means either that the MID already exists or that the insert failed. Both
		// cases fall through to an update, which changes 0 rows if no row matches.
		if (!inserUser(context, to)) {
			updateUser(to);
		}
	}

	/**
	 * Insert a new user,if the account already exist,fail
	 */
	public static boolean inserUser(Context context, UserTO to) {
		boolean result = false;
		if (to != null) {
			boolean isExist = false;
			String selection = "MID=?";
			String[] selectionArgs = { Long.toString(to.getMid()) };
			Cursor cursor = null;
			try {
				cursor = getUser(context, new String[] { UserColumns.MID }, selection, 
						selectionArgs, null);
				// Any matching row counts as existing. The query projects only MID, because only
				// the count is needed.
				if (cursor != null && cursor.getCount() > 0) {
					isExist = true;
				}
			} catch (Exception e) {
				deleteUser(to.getMid());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (isExist == false) {
				ContentValues values = new ContentValues();
				values.put(UserColumns.MID, to.getMid());
				values.put(UserColumns.TOKEN, to.getToken());
				values.put(UserColumns.USERNAME, to.getUserName());
				values.put(UserColumns.NICKNAME, to.getNickName());
				values.put(UserColumns.LAST_LOGIN_TIME, to.getLastLoginTime());
				values.put(UserColumns.LOGIN_STR, to.getLoginStr());
				values.put(UserColumns.ENCRYPTED_STR, to.getEncryptedStr());
				long rowId = insertUser(values);
				// SQLiteDatabase.insert returns -1 on failure, and insertUser returns 0 when the
				// helper is unset, so only a positive row id counts as success.
				if (rowId > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	public static long insertUser(ContentValues values) {
		// Returns 0 without touching the database when init has never set the helper. Exceptions
		// from insert are swallowed and also give 0.
		if (mDbHelper == null) {
			return 0;
		} 
		long rowId = 0;
		try {
			rowId = mExternalDB.insert(TABLE_USERS_NAME, null, values);

		} catch (Exception e) {
		}
		return rowId;
	}

	public static int updateUser(UserTO to) {
		String selection = "MID=?";
		String[] selectionArgs = { Long.toString(to.getMid()) };
		ContentValues values = new ContentValues();
		// Token and names are written only alongside a non-empty encrypted string, so an update
		// without one cannot blank them. LOGIN_STR is written whenever it is non-null, including
		// the empty string.
		if (!TextUtils.isEmpty(to.getEncryptedStr())) {
			values.put(UserColumns.TOKEN, to.getToken());
			values.put(UserColumns.USERNAME, to.getUserName());
			values.put(UserColumns.NICKNAME, to.getNickName());
		}
		if (to.getLastLoginTime() > 0) {
			values.put(UserColumns.LAST_LOGIN_TIME, to.getLastLoginTime());
		}
		if (to.getLoginStr() != null) {
			values.put(UserColumns.LOGIN_STR, to.getLoginStr());
		}
		if (!TextUtils.isEmpty(to.getEncryptedStr())) {
			values.put(UserColumns.ENCRYPTED_STR, to.getEncryptedStr());
		}
		// If no field qualified, values is empty. SQLiteDatabase.update rejects empty values with
		// IllegalArgumentException, which the overload below catches, returning 0.
		return updateUser(values, selection, selectionArgs);
	}

	public static int updateUser(ContentValues values, String selection, 
			String[] selectionArg) {
		if (mDbHelper == null) {
			return 0;
		} 
		int count = 0;
		try {
			// The result is the number of rows changed: 0 when nothing matched, the helper is
			// unset, or update threw.
			count = mExternalDB.update(TABLE_USERS_NAME, values, selection, selectionArg);
		} catch (Exception e) {

		}
		return count;
	}

	public static int deleteUser(long mid) {
		int count = 0;
		try {
			String selection = "MID=?";
			String[] selectionArgs = { Long.toString(mid) };
			count = deleteUser(selection, selectionArgs);
		} catch (Exception e) {

		}

		return count;
	}

	public static int deleteUser(String selection, String[] selectionArgs) {
		if (mDbHelper == null) {
			return 0;
		} 
		int count = 0;
		try {
			// A null selection makes SQLiteDatabase.delete remove every row in the table.
			count = mExternalDB.delete(TABLE_USERS_NAME, selection, selectionArgs);

		} catch (Exception e) {}
		return count;
	}
}
