/*
 * Cursor factory for a SQLiteDatabase so that each query returns a TrackingCursor; the db argument
 * is passed on, but that constructor drops it.
 */
package com.gardera.db.tools;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class TrackingCursorFactory implements SQLiteDatabase.CursorFactory {

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
			String editTable, SQLiteQuery query) {
		return new TrackingCursor(db, masterQuery, editTable, query);
	}

}
