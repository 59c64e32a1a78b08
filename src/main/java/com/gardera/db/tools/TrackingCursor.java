/*
 * Provides a SQLite cursor that records each opened instance in shared static collections, but
 * only while the DBDebug log tag is loggable at VERBOSE. Each cursor is mapped to a short trace of
 * the code that opened it, and both entries are dropped on close. showState then logs how many
 * cursors are still open and groups them by origin, so unclosed cursors show where they came from.
 */
package com.gardera.db.tools;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class TrackingCursor extends SQLiteCursor{

	/**
	 * Static and shared by every cursor; entries are added or removed only when DBDebug logging is
	 * on at the time of the call.
	 */
	private static Vector openCursors = new Vector();
	private static Hashtable requesters =new Hashtable();
	static long nextCursorId = 0;
	/** Unique id. */
	long id = 0;
	/**
	 * Guards only the id counter, so two cursors opened at the same time never get the same id.
	 */
	static Object lock = new Object();
	public TrackingCursor(SQLiteCursorDriver driver, String editTable,SQLiteQuery query) {
		super(driver, editTable, query);
		if (Log.isLoggable("DBDebug",Log.VERBOSE)) {
			synchronized (lock) {
				// Ids are assigned only in debug mode; otherwise each cursor keeps id 0.
				id = nextCursorId++;
			}
			openCursors.add(this);
			requesters.put(this,captureCaller());
			Log.i("DBDebug","Opened " + requesters.get(this));
			Log.i("DBDebug","Total Opened " + openCursors.size());
		}
	}

	public TrackingCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,SQLiteQuery query) {
		this(driver, editTable, query);
	}

	/**
	 * Walks the stack from this method outward and skips frames whose class is in android.database
	 * or in this class's package. It formats the first outside frame plus up to two of its callers
	 * as class.method:line lines. If no such frame exists, it returns a fixed marker string
	 * instead.
	 */
	private String captureCaller() {
		// Obtain and format the current stack trace.
		Exception e = new Exception();
		StackTraceElement[] stackEs = e.getStackTrace();
		for (int i = 0; i < stackEs.length; i++) {
			String classProject = TrackingCursor.class.getPackage().getName();
			if (!stackEs[i].getClassName().startsWith("android.database")
					&& !stackEs[i].getClassName().startsWith(classProject)) {
				StringBuilder b = new StringBuilder();
				for (int j = i; j < stackEs.length && j < i + 3; j++)
					b.append(stackEs[j].getClassName() + "."+ stackEs[j].getMethodName() + ":"+ stackEs[j].getLineNumber() + "\n");
				return b.toString();
			}
		}
		return "aaaaa";
	}

	/**
	 * Additional implementation so that this class can be used to track down
	 * DB leaks.
	 * 
	 * @see android.database.Cursor#close()
	 */
	@Override
	public void close() {
		// The real close runs first, so the cursor is closed even when tracking is off.
		super.close();
		if (Log.isLoggable("DBDebug",Log.VERBOSE)) {
			openCursors.remove(this);
			Log.i("DBDebug","Closing requested by " + requesters.get(this));
			requesters.remove(this);
		}
	}

	/**
	 * Returns the shared list object itself, so later opens and closes show up in it.
	 */
	public static List getOpenCursors() {
		return openCursors;
	}

	public static Map whoRequested() {
		return requesters;
	}

	/**
	 * Example: with three open cursors, two of them opened from the same trace, this logs a total
	 * of 3, then that trace with a count of 2 and the other trace with a count of 1.
	 */
	public static void showState() {
		if (Log.isLoggable("DBDebug",Log.VERBOSE)) {
			Log.i("DBDebug","-------");
			Log.i("DBDebug","Cursores abertos "+openCursors.size());
			// agrupando cursores abertos por local de solicitacao
			Map c = new HashMap();
			for (String e : (Collection<String>) requesters.values()) {
				Integer value = (Integer) c.get(e);
				if (value == null)
					value = 0;
				c.put(e, ++value);
			}
			for (String e : (Set<String>) c.keySet()) {
				Log.i("DBDebug",e + " possui " + c.get(e));
			}
		}		
	}
	
	@Override
	public boolean equals(Object o) {
		// Two tracking cursors are equal when their ids match, which list removal in close relies
		// on.
		if (o instanceof TrackingCursor)
			return ((TrackingCursor)o).id == id;
		else
			return super.equals(o);
	}
}
