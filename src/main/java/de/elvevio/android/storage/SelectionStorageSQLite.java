/*
 * Stores numbered lineup selections in a local SQLite database, with one row per player position
 * in the selection table and one formation row per selection in the scheme table, both keyed by
 * the selection number. Every public operation reopens the database first if it has been closed,
 * so close() can be called between uses. Saving replaces a selection by deleting its old rows
 * before inserting the new ones.
 */
package de.elvevio.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.elvevio.android.kickitout.model.SelectionInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SelectionStorageSQLite implements ISelectionStorage {
	
	/**
	 * The inner open helper reads these table and database names when it creates tables, and field
	 * initializers set them before the constructor calls openDatabase.
	 */
	protected String databaseName = "kio_local";

	protected String table = "selection";
	protected String tableSchemes = "scheme";
	
	protected SQLiteDatabase database;
	private Context mContext;
	
	public SelectionStorageSQLite(Context context) {
		mContext = context;

		openDatabase();
	}

	private void openDatabase() {
		MyOpenHelper helper = new MyOpenHelper(mContext);
		database = helper.getWritableDatabase();
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Closes only a database that is open; later operations reopen it on demand.
	 */
	public void close() {
		if(database != null && database.isOpen()) {
			database.close();
		}
	}

	@Override
	public void saveSelectionInfo(int selection,
			Collection<SelectionInfo> infos, String scheme) {
		// Only complete lineups of exactly 11 players are saved; any other size is logged and
		// ignored, leaving previously stored rows and scheme untouched.
		if(infos.size() != 11) {
			Log.w("KiO", "cannot save selection with not 11 players: "+infos.size());
		}
		else {
			if(database == null || !database.isOpen()) {
				openDatabase();
			}
			Log.d("KiO", "deleting selection id: "+selection);
			// Deleting the previous rows first means re-saving the same selection number replaces
			// it rather than adding extra rows.
			database.delete(table, "selection=?", new String[] {Integer.toString(selection)});
			for(SelectionInfo info : infos) {
				Log.d("KiO", "inserting: "+info);
				database.insert(table, null, info.getAsContentValues(selection));
			}
			//scheme saving
			database.delete(tableSchemes, "selection=?", new String[]{Integer.toString(selection)});
			ContentValues values = new ContentValues();
			values.put("selection", selection);
			values.put("scheme", scheme);
			database.insert(tableSchemes, null, values);
		}
	}


	@Override
	public String loadSelectionScheme(int selection) {
		if(database == null || !database.isOpen()) {
			openDatabase();
		}
		Cursor result = database.query(tableSchemes, null, "selection=?", new String[] {Integer.toString(selection)}, null, null, null);
		// Default formation returned when no scheme row exists for this selection.
		String scheme = "4-4-2";
		if(result.getCount() != 0) {
			if(result.moveToFirst()) {
				scheme = result.getString(result.getColumnIndex("scheme"));
			}
		}
		result.close();
		Log.d("KiO", "returning saved scheme: "+scheme);
		return scheme;
	}


	@Override
	public void removeSelectionInfo(int selection) {
		if(database == null || !database.isOpen()) {
			openDatabase();
		}
		Log.d("KiO", "deleting selection id: "+selection);
		database.delete(table, "selection=?", new String[] {Integer.toString(selection)});
		database.delete(tableSchemes, "selection=?", new String[] {Integer.toString(selection)});
	}

	@Override
	public Collection<SelectionInfo> loadSelectionInfo(int selection) {
		if(database == null || !database.isOpen()) {
			openDatabase();
		}
		Set<SelectionInfo> result = new HashSet<SelectionInfo>();
		
		Cursor cursor =  database.query(table, null, "selection=?", new String[] {Integer.toString(selection)}, null, null, null);
		// Zero rows, or more than 11 rows, are treated as no valid lineup and give an empty set.
		if(cursor.getCount() == 0 || cursor.getCount() > 11) {
			cursor.close();
			return result;
		}
		else {
			if(cursor.moveToFirst()) {
				result.add(createSelectionInfoFromCursor(cursor));
				// When moveToNext fails after the last row, the cursor position equals its count
				// and the loop stops; for example, with 11 rows it reads positions 0 to 10.
				while(cursor.getPosition() != cursor.getCount()) {
					if(cursor.moveToNext()) {
						result.add(createSelectionInfoFromCursor(cursor));
					}
				}
			}
			cursor.close();
		}
		return result;
	}
	
	private SelectionInfo createSelectionInfoFromCursor(Cursor cursor) {
		int id = cursor.getInt(cursor.getColumnIndex("playerId"));
		float x = cursor.getFloat(cursor.getColumnIndex("x"));
		float y = cursor.getFloat(cursor.getColumnIndex("y"));
		
		return new SelectionInfo(id, x, y);
	}

	public boolean isPlayerInAnySavedSetup(long playerId) {
		if(database == null || !database.isOpen()) {
			openDatabase();
		}
		// The query filters only by playerId, so a match in any selection number counts.
		Cursor cursor =  database.query(table, null, "playerId=?", new String[] {Long.toString(playerId)}, null, null, null);
		boolean result = cursor.getCount() > 0;
		cursor.close();
		return result;
	}
	
	/**
	 * Schema version 2 added the scheme table; onCreate builds both tables for new installs, while
	 * onUpgrade from version 1 adds only the scheme table.
	 */
	public class MyOpenHelper extends SQLiteOpenHelper {
		private static final int DATABASE_VERSION = 2;

		MyOpenHelper(Context context) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists "+table+"(id integer primary key, "+
					"playerId integer, x float, y float, selection integer);");
			db.execSQL("create index if not exists index_selection on "+table+" (selection);");
			
			db.execSQL("create table if not exists "+tableSchemes+"(id integer primary key, "+
					"scheme varchar(10), selection integer);");
			db.execSQL("create index if not exists index_selection on "+tableSchemes+" (selection);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion == 1 && newVersion == 2) { 
				//migrate to new version
				db.execSQL("create table if not exists "+tableSchemes+"(id integer primary key, "+
						"scheme varchar(10), selection integer);");
				db.execSQL("create index if not exists index_selection on "+tableSchemes+" (selection);");
			}
		}
	}

}
