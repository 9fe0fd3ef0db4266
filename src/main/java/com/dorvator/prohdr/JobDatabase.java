/*
 * Opens or creates the app's SQLite database with one jobs table of two TEXT columns, a dark and a
 * light JPEG entry per row. onCreate runs only when the database file is first created. A version
 * change reaches onUpgrade, which changes no schema, so raising DATABASE_VERSION keeps the old
 * table.
 */
package com.dorvator.prohdr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JobDatabase extends SQLiteOpenHelper {
	
	 // Database Version
	public static final int DATABASE_VERSION = 1;

	// Database Name
	public static final String DATABASE_NAME = "prohdr_database";
	
	public static final String JOBS_TABLE_NAME = "jobs";
	
	private static final String DICTIONARY_TABLE_CREATE =
	            "CREATE TABLE " + JOBS_TABLE_NAME + " (" +
	            "com_prohdr_intent_dark_jpeg TEXT, " +
	        	"com_prohdr_intent_light_jpeg TEXT);";

	JobDatabase(Context context) {
	     super(context, DATABASE_NAME, null, DATABASE_VERSION); 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DICTIONARY_TABLE_CREATE);	
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		VGol.e("morgan", "onUpgrade not implemented...ahh!");
	}

}
