/*
 * Stores user login records in a SQLite table kept in a file under the SDK folder of external
 * storage. The constructor hands that path and DB_VERSION to the superclass and also opens the
 * same file directly into mExternalDB, which every insert, update, delete and query uses. saveUser
 * first tries an insert and falls back to an update keyed by MID. Each database call catches its
 * own exceptions and returns 0, false or null instead, and does nothing when mExternalDB could not
 * be opened.
 */
package com.dorrevik.accountshare.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorrevik.accountshare.UserTO;
import com.dorrevik.libcore.util.StorageManager;

import java.io.File;

/**
 * 手机外置存储卡 列表信息存储数据库
 */
public class DBHelper extends StorageDBHelper {
	/**
	 * SQLite数据库版本号
	 */
	public static final int DB_VERSION = 2;

	/**
	 * 用户表
	 */
	public static final String TABLE_USERS_NAME = "user";

	public static final String TABLE_GUESTS_NAME = "guest";

	public static final String TABLE_MSG_NAME = "msg";
	public static final String TABLE_TIMESTAMP_NAME = "timestamp";

	// 未读消息数量
	public static final String TABLE_UN_READ_MSG_NAME = "unread";

	public static final String MGMT_DB_NAME = ".dwonjoy.sdk";
	/**
	 * Starts and ends with a slash because it is joined between the storage root and the file
	 * name; KeyUtil uses the same folder.
	 */
	public static final String SDK_DIR_NAME = "/dorrevik/SDK3.1/";
	public static final String SDK_FILE_NAME = "user.db.dorrevik";

	private Context mContext;

	/**
	 * 外置存储数据库
	 */
	private SQLiteDatabase mExternalDB;

	public DBHelper(Context context) {
		super(
				context,
				 StorageManager.getExternalStorageDirectory(context)
						+ SDK_DIR_NAME + SDK_FILE_NAME, null, DB_VERSION);
		// If opening fails, mExternalDB stays null and every user operation below does nothing.
		createExternalDB(context);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createUserTable(db);
	}

	private void createExternalDB(Context context) {
		File sdkDir = new File( StorageManager.getExternalStorageDirectory(context)
				.getAbsolutePath() + SDK_DIR_NAME);

		if (!sdkDir.exists()) {
			sdkDir.mkdirs();
		}

		try {
			File userDbFile = new File(sdkDir, SDK_FILE_NAME);
			// The table is created only for a file that did not exist yet; an existing file is
			// opened as it is.
			if (!userDbFile.exists()) {
				mExternalDB = SQLiteDatabase.openOrCreateDatabase(userDbFile,
						null);
				createUserTable(mExternalDB);
			} else {
				mExternalDB = SQLiteDatabase.openOrCreateDatabase(userDbFile,
						null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Checks the current and then the legacy encrypted-string column, and adds each one that
		// is missing as varchar(800).
		checkColumnExist(db, TABLE_USERS_NAME, UserColumns.ENCRYPTED_STR);
		checkColumnExist(db, TABLE_USERS_NAME,
				UserColumns.ENCRYPTED_STR_V3);
	}

	private static boolean checkColumnExist(SQLiteDatabase db,
			String table_name, String column_name) {
		boolean result = false;
		Cursor cursor = null;
		try {
			// Reads at most one row just to learn the column set; if the query throws, result
			// stays false and the column is added anyway.
			cursor = db.rawQuery("SELECT * FROM " + table_name + " LIMIT 1",
					null);
			result = (cursor != null && cursor.getColumnIndex(column_name) != -1) ? true
					: false;
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		if (!result) {
			db.execSQL("alter table " + TABLE_USERS_NAME + " add column "
					+ column_name + " varchar(800) ;");
		}
		// Returns true when the column was already present and false when it had to be added.
		return result;
	}

	/**
	 * 存储用户。如果用户存在，则将其帐号信息更新， 如果不存在，则将其存入。
	 * 
	 * @param user
	 *            要存储的用户
	 */
	public void saveUser(final UserTO user) {
		// A successful insert means the user was new. False from inserUser means the row exists or
		// the insert failed, and both lead to an update by mid.
		if (null == user || inserUser(user)) {
			return;
		}
		updateUser(user);
	}

	/**
	 * 更新用户。
	 * 
	 * @param userTO
	 *            要更新的用户
	 * @return 始终返回0
	 */
	public int updateUser(UserTO userTO) {
		String whereClause = UserColumns.MID + "=?";
		String[] whereArgs = new String[] { Long.toString(userTO.getMid()) };
		ContentValues values = new ContentValues();

		// Only non-empty values are put, so fields missing on userTO leave the stored ones
		// untouched; for example, a user carrying only a token updates just TOKEN. loginStr is
		// written even when empty, and lastLoginTime only when it is above zero.
		if (!TextUtils.isEmpty(userTO.getToken())) {
			values.put(UserColumns.TOKEN, userTO.getToken());
		}
		if (!TextUtils.isEmpty(userTO.getUserName())) {
			values.put(UserColumns.USERNAME, userTO.getUserName());
		}
		if (!TextUtils.isEmpty(userTO.getNickName())) {
			values.put(UserColumns.NICKNAME, userTO.getNickName());
		}
		if (userTO.getLastLoginTime() > 0L) {
			values.put(UserColumns.LAST_LOGIN_TIME, userTO.getLastLoginTime());
		}
		if (null != userTO.getLoginStr()) {
			values.put(UserColumns.LOGIN_STR, userTO.getLoginStr());
		}
		if (!TextUtils.isEmpty(userTO.getEncryptedStr())) {
			// 数据库只会存入 站内有效的 加密串
			values.put(UserColumns.ENCRYPTED_STR, userTO.getEncryptedStr());
		}
		return this.updateUser(values, whereClause, whereArgs);
	}

	public int updateUser(ContentValues values, String whereClause,
			String[] whereArgs) {
		if (null != mExternalDB) {
			try {
				mExternalDB.update(TABLE_USERS_NAME, values, whereClause,
						whereArgs);
			} catch (Exception e) {
				// 忽略更新异常
			}
		}
		return 0;
	}

	/**
	 * 插入用户。
	 * 
	 * @param userTO
	 *            要插入的user
	 * @return 如果传入参数为空，或者判定为用户已经存在，则返回false 
	 * 如果插入失败，则返回false
	 * 
	 */
	public boolean inserUser(UserTO userTO) {
		if (null == userTO) {
			return false;
		}
		boolean userExist = false;
		String selection = UserColumns.MID + "=?";
		String[] selectionArgs = new String[] { Long
				.toString(userTO.getMid()) };
		Cursor c = null;
		try {
			c = getUser(new String[] { UserColumns.MID }, selection,
					selectionArgs, null);
			// If the lookup throws, the row for this mid is deleted and userExist stays false, so
			// the code goes on to insert a fresh row.
			userExist = (null != c && c.getCount() > 0) ? true : false;
		} catch (Exception e) {
			// 出现异常 强制删除数据 重新存入
			deleteUser(userTO.getMid());
		} finally {
			if (null != c) {
				c.close();
			}
		}
		if (userExist) {
			return false;
		}
		// Unlike updateUser, every column listed is written, nulls included; PASSWORD, IS_FAST and
		// the legacy encrypted column are left unset.
		ContentValues values = new ContentValues();
		values.put(UserColumns.MID, userTO.getMid());
		values.put(UserColumns.TOKEN, userTO.getToken());
		values.put(UserColumns.USERNAME, userTO.getUserName());
		values.put(UserColumns.NICKNAME, userTO.getNickName());
		values.put(UserColumns.LAST_LOGIN_TIME, userTO.getLastLoginTime());
		values.put(UserColumns.LOGIN_STR, userTO.getLoginStr());
		values.put(UserColumns.ENCRYPTED_STR, userTO.getEncryptedStr());
		// SQLiteDatabase.insert returns -1 on failure and insertUser returns 0 when nothing ran,
		// so only a positive row id counts as success.
		return insertUser(values) > 0L ? true : false;
	}

	/**
	 * 插入用户。
	 * 
	 * @param values
	 *            要插入的值
	 * @return 插入数据的ID，为0代表失败
	 */
	public long insertUser(ContentValues values) {
		long rowId = 0L;
		if (null != mExternalDB) {
			try {
				rowId = mExternalDB.insert(TABLE_USERS_NAME, null, values);
			} catch (Exception e) {
			}
		}
		return rowId;
	}

	/**
	 * 删除用户
	 * 
	 * @param mid
	 *            要删除的用户的ID
	 * @return 影响结果，无操作执行影响结果为0
	 */
	public int deleteUser(long mid) {
		try {
			String selection = UserColumns.MID + "=?";
			String[] selectionArgs = new String[] { Long.toString(mid) };
			return deleteUser(selection, selectionArgs);
		} catch (Exception e) {
		}
		return 0;
	}

	public int deleteUser(String whereClause, String[] whereArgs) {
		int result = 0;
		if (null != mExternalDB) {
			try {
				result = mExternalDB.delete(TABLE_USERS_NAME, whereClause,
						whereArgs);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public Cursor getUser(String[] projection, String selection,
			String[] selectionArgs, String orderBy) {
		// Returns null when the database is not open or the query throws; callers must check for
		// null and close the cursor, as inserUser does.
		if (null == mExternalDB) {
			return null;
		}

		Cursor cursor = null;
		try {
			cursor = mExternalDB.query(TABLE_USERS_NAME, projection, selection,
					selectionArgs, null, null, orderBy);
		} catch (Exception e) {
		}
		return cursor;
	}

	/**
	 * 创建用户表
	 * 
	 * @param db
	 *            SQLiteDatabase
	 */
	private void createUserTable(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder();
		// "if not exists" lets this run on a file that already has the table without failing.
		sql.append("create table if not exists ").append(TABLE_USERS_NAME)
				.append(" ( ");
		sql.append(UserColumns.MID).append(" Long primary key,");
		sql.append(UserColumns.TOKEN).append(" varchar(100),");
		sql.append(UserColumns.USERNAME).append(" varchar(100),");
		sql.append(UserColumns.NICKNAME).append(" varchar(100),");
		sql.append(UserColumns.LAST_LOGIN_TIME).append(" Long,");
		sql.append(UserColumns.IS_FAST).append(" integer,");
		sql.append(UserColumns.LOGIN_STR).append(" varchar(200),");

		sql.append(UserColumns.ENCRYPTED_STR).append(" varchar(1024),");
		sql.append(UserColumns.ENCRYPTED_STR_V3)
				.append(" varchar(1024),");
		sql.append(UserColumns.PASSWORD).append(" varchar(100));");
		db.execSQL(sql.toString());
	}

}
