/*
 * SQLiteOpenHelper for a database at an absolute file path. Before each writable open it creates
 * any missing parent directories so SQLite can create the file there.
 */
package com.dorrevik.accountshare.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * 存放在绝对路径（外置存储卡）上的数据库，打开前建好所有上级目录
 */
public abstract class StorageDBHelper extends SQLiteOpenHelper {

	private final String mPath;

	public StorageDBHelper(Context context, String path,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, path, factory, version);
		// The path is kept so the parent directory can be found again on every writable open.
		mPath = path;
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		File parent = new File(mPath).getParentFile();
		if (parent != null && !parent.exists()) {
			// The result of mkdirs is not checked; the super call below decides whether opening
			// succeeds.
			parent.mkdirs();
		}
		return super.getWritableDatabase();
	}
}
