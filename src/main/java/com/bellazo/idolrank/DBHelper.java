/*
 * Caches server JSON documents in a local SQLite database and pages through them by creation time.
 * The JSON table holds every document under a unique doc_id, grouped by parents_id: stories,
 * notices and groups use a fixed type word, chats and replies use their group or story id, and
 * users use an empty string. The COUNT table holds like and reply counters per story, and TAG maps
 * tags to doc ids. setDB must run before any other method, because every query uses the db field
 * it sets.
 */
package com.bellazo.idolrank;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

	public static final String TAG = "jlog "+ DBHelper.class.getSimpleName();

	
	/**
	 * Stays null until setDB is called.
	 */
	private SQLiteDatabase db = null;
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	
	/**
	 * getWritableDatabase opens the file and, on the first open, runs onCreate to build the
	 * tables.
	 */
	public void setDB(){
		db = this.getWritableDatabase();
	}
	
	
	/**
	 * Column order matters: the insert methods use positional VALUES lists, so adding or moving a
	 * column means changing every insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase dbs) {
		String sql ="CREATE TABLE JSON (";
		sql=sql+"_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		// The UNIQUE constraint is what makes INSERT OR REPLACE overwrite a document: the old row
		// is deleted and a new one is added with a fresh _id.
		sql=sql+"doc_id TEXT UNIQUE, ";
		sql=sql+"parents_id TEXT, ";
		sql=sql+"write_id TEXT, ";
		sql=sql+"language TEXT, ";
		sql=sql+"creation INTEGER, ";
		sql=sql+"last_modify INTEGER, ";
		sql=sql+"json TEXT ";
		sql=sql+");";
		dbs.execSQL(sql);
		
		sql ="CREATE TABLE COUNT (";
		sql=sql+"_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql=sql+"doc_id TEXT UNIQUE, ";
		sql=sql+"like INTEGER, ";
		sql=sql+"reply INTEGER ";
		sql=sql+");";
		dbs.execSQL(sql);
		
		sql ="CREATE TABLE TAG (";
		sql=sql+"_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
		// doc_id is not unique here, so one document can carry several tags as long as each row
		// has its own key.
		sql=sql+"key TEXT UNIQUE, ";
		sql=sql+"doc_id TEXT, ";
		sql=sql+"tag TEXT, ";
		sql=sql+"creation INTEGER ";
		sql=sql+");";
		
		dbs.execSQL(sql);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Clears only the JSON table; COUNT and TAG rows stay.
	 */
	public void delete_all() {
		String sql ="delete FROM JSON;";
		db.execSQL(sql);
	}


	/**
	 * Replaces only the json text; creation, last_modify and the other columns keep their stored
	 * values, and nothing happens if doc_id is absent.
	 */
	public void update(String doc_id, String json) {
		
		db.execSQL("UPDATE JSON SET json=? WHERE doc_id=?;", new String[]{String.valueOf(json), String.valueOf(doc_id)});
	}

	public void delete(String doc_id) {
		
		db.execSQL("DELETE FROM JSON WHERE doc_id=?;", new String[]{String.valueOf(doc_id)});
	}


	/**
	 * Returns the json of the children of parents_id, optionally limited to one writer, newest
	 * first and at most limit rows.
	 */
	public ArrayList<String> select(String parents_id, String write_id, int limit, long creation, boolean older){
		
		ArrayList<String> jsonList= new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();
		
		String query = "SELECT json FROM JSON ";
		query += "WHERE parents_id = ? ";
		args.add(String.valueOf(parents_id));
		// An empty write_id means no writer filter; a null one throws here.
		if(!write_id.equals("")){
			query += "AND write_id = ? ";
			args.add(write_id);
		}
		// The bound is exclusive either way. With older=true, creation=1000 and limit=20, the
		// result is up to 20 rows created before 1000; the smallest creation on that page can be
		// passed back as the next bound.
		if(older){
			query += " AND creation < "+creation;
		}else{
			query += " AND creation > "+creation;
		}
		query += " ORDER BY creation DESC LIMIT "+limit;
		
		Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
		while (cursor.moveToNext()) {
			jsonList.add(cursor.getString(0));
		}
		
		cursor.close();
		
		return jsonList;
	}
	

	/**
	 * Returns doc ids rather than json, so callers look each one up, for example with select_one.
	 */
	public ArrayList<String> selectTag(String tag, int limit, long creation, boolean older){
		
		ArrayList<String> docIdList= new ArrayList<String>();
		
		String query = "SELECT doc_id FROM TAG ";
		query += "WHERE tag = ? ";
		if(older){
			query += " AND creation < "+creation;
		}else{
			query += " AND creation > "+creation;
		}
		query += " ORDER BY creation DESC LIMIT "+limit;
		
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tag)});
		while (cursor.moveToNext()) {
			docIdList.add(cursor.getString(0));
		}
		
		cursor.close();
		
		return docIdList;
	}
	
	/**
	 * Same paging as select, but the bound is applied to the column named by time_field while
	 * ordering still uses creation.
	 */
	public ArrayList<String> selectLang(String parents_id, String write_id, int limit, long time, boolean older, String language, String time_field){
		
		ArrayList<String> jsonList= new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();
		
		String query = "SELECT json FROM JSON ";
		query += "WHERE parents_id = ? ";
		args.add(String.valueOf(parents_id));
		if(!write_id.equals("")){
			query += "AND write_id = ? ";
			args.add(write_id);
		}
		// time_field is a column name and cannot be bound as a parameter
		if(older){
			query += " AND "+time_field+" < "+time;
		}else{
			query += " AND "+time_field+" > "+time;
		}
		// Rows stored with language 'all' match every requested language; chats, replies and users
		// are always stored that way.
		query += " AND (language = 'all' OR language = ?)";
		args.add(String.valueOf(language));
		query += " ORDER BY creation DESC LIMIT "+limit;
		
		Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));
		while (cursor.moveToNext()) {
			jsonList.add(cursor.getString(0));
		}
		
		cursor.close();
		
		return jsonList;
	}
	
	/**
	 * Returns an empty string when no row has this doc_id.
	 */
	public String select_one(String doc_id) {
		
		String json="";
		String query = "WHERE doc_id = ? LIMIT 1 ";
		
		Cursor cursor = db.rawQuery("SELECT json FROM JSON "+query, new String[]{String.valueOf(doc_id)});
		while (cursor.moveToNext()) {
			json= cursor.getString(0);
		}
		
		cursor.close();
		
		return json;
	}
	
	/**
	 * Closes the helper's open database when the object is garbage-collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}


	/**
	 * The ascending order makes this return the oldest creation under parents_id, or 0 when the
	 * parent has no rows.
	 */
	public long lastCreation(String parents_id) {
		
		String query = "WHERE parents_id=? ORDER BY creation ASC LIMIT 1;";
		
		Cursor cursor = db.rawQuery("SELECT creation FROM JSON "+query, new String[]{String.valueOf(parents_id)});
		long creation=0;
		while (cursor.moveToNext()) {
			creation = cursor.getLong(0);
		}

		cursor.close();
		
		return creation;
	}
	

	/**
	 * count(*) always yields exactly one row, so the loop runs once.
	 */
	public int total() {
		int total=0;
		Cursor c = db.rawQuery("SELECT count(*) FROM JSON ", null);
		while(c.moveToNext()){
			total= c.getInt(0);
		}
		c.close();
		
		return total;
	}

	/**
	 * Counts the rows filed under one parents_id.
	 */
	public int total(String parents_id) {
		
		int total=0;
		String query = "WHERE parents_id=? ";

		Cursor c = db.rawQuery("SELECT count(*) FROM JSON "+query, new String[]{String.valueOf(parents_id)});
		while(c.moveToNext()){
			total= c.getInt(0);
		}
		c.close();

		return total;
	}

	/**
	 * Reads the stored reply counter, or 0 when no COUNT row exists for this id.
	 */
	public int countReply(String story_id) {
		
		int reply=0;
		String query = "WHERE doc_id=? ";

		Cursor c = db.rawQuery("SELECT reply FROM COUNT "+query, new String[]{String.valueOf(story_id)});
		while(c.moveToNext()){
			reply= c.getInt(0);
		}
		c.close();

		return reply;
	}

	/**
	 * Reads the stored like counter, or 0 when no COUNT row exists for this id.
	 */
	public int countLike(String story_id) {
		
		int like=0;
		String query = "WHERE doc_id=? ";

		Cursor c = db.rawQuery("SELECT like FROM COUNT "+query, new String[]{String.valueOf(story_id)});
		while(c.moveToNext()){
			like= c.getInt(0);
		}
		c.close();

		return like;
	}

	
	/**
	 * Files the document under parents_id 'story'. If any required key is missing, the
	 * JSONException is printed and nothing is written.
	 */
	public void insertStory(JSONObject doc) {
		
		try {
			
			String doc_id = doc.getString("story_id");
			String write_id = doc.getString("write_id");
			String language = doc.getString("language");
			long creation = doc.getLong("creation");
			long last_modify = doc.getLong("last_modify");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"'story',";
			sql = sql +"?,";
			sql = sql +"?,";
			// Numbers are concatenated as SQL literals; the string values are bound through the ?
			// slots in column order: doc_id, write_id, language, json.
			sql = sql +creation+", ";
			sql = sql +last_modify+", ";
			sql = sql +"?";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{doc_id, write_id, language, doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Notices have no writer, so write_id is stored as an empty string.
	 */
	public void insertNotice(JSONObject doc) {

		try {
			
			String doc_id = doc.getString("notice_id");
			String language = doc.getString("language");
			long creation = doc.getLong("creation");
			long last_modify = doc.getLong("last_modify");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"'notice',";
			sql = sql +"'',";
			sql = sql +"?,";
			sql = sql +creation+", ";
			sql = sql +last_modify+", ";
			sql = sql +"?";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{doc_id, language, doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Groups are stored like notices: parent 'group', empty write_id, and the whole document as
	 * json.
	 */
	public void insertGroup(JSONObject doc) {

		try {
			
			String doc_id = doc.getString("group_id");
			String language = doc.getString("language");
			long creation = doc.getLong("creation");
			long last_modify = doc.getLong("last_modify");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"'group',";
			sql = sql +"'',";
			sql = sql +"?,";
			sql = sql +creation+", ";
			sql = sql +last_modify+", ";
			sql = sql +"?";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{doc_id, language, doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * The parent is the group id, so a group's chats are paged with select(group_id, ...).
	 * last_modify is fixed at 0.
	 */
	public void insertChat(JSONObject doc) {

		try {
			
			String doc_id = doc.getString("chat_id");
			String write_id = doc.getString("write_id");
			String group_id = doc.getString("group_id");
			long creation = doc.getLong("creation");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +"'all',";
			sql = sql +creation+", ";
			sql = sql +"0, ";
			sql = sql +"?";
			sql = sql +");";
			
			// Bind order follows the columns doc_id, parents_id, write_id, which is why group_id
			// comes before write_id.
			db.execSQL(sql, new String[]{doc_id, group_id, write_id, doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Replies are filed under their story id, so select(story_id, ...) pages a story's replies.
	 */
	public void insertReply(JSONObject doc) {

		try {
			
			String reply_id = doc.getString("reply_id");
			String write_id = doc.getString("write_id");
			String story_id = doc.getString("story_id");
			long creation = doc.getLong("creation");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +"'all',";
			sql = sql +creation+", ";
			sql = sql +"0, ";
			sql = sql +"?";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{reply_id, story_id, write_id, doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The doc_id comes from the user_id argument rather than the document, and parents_id is
	 * empty, so users are listed with select("", ...).
	 */
	public void insertUser(JSONObject doc, String user_id) {

		try {
			
			long creation = doc.getLong("creation");
			long last_modify = doc.getLong("last_modify");
			
			String sql = "INSERT or replace INTO JSON VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"'',";
			sql = sql +"'',";
			sql = sql +"'all',";
			sql = sql +creation+", ";
			sql = sql +last_modify+", ";
			sql = sql +"?";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{String.valueOf(user_id), doc.toString()});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A second call for the same story replaces both counters at once; getInt values are widened
	 * to long only for concatenation.
	 */
	public void insertCount(JSONObject doc) {
		try {
			String doc_id = doc.getString("story_id");
			long like = doc.getInt("like");
			long reply = doc.getInt("reply");
			
			String sql = "INSERT or replace INTO COUNT VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +like+", ";
			sql = sql +reply+" ";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{doc_id});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Tags a document without touching JSON; reusing a key replaces that tag row.
	 */
	public void insertTag(String key, String doc_id, String tag, long creation) {
		
			String sql = "INSERT or replace INTO TAG VALUES(";
			sql = sql +"null,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +"?,";
			sql = sql +creation+" ";
			sql = sql +");";
			
			db.execSQL(sql, new String[]{String.valueOf(key), String.valueOf(doc_id), String.valueOf(tag)});
	}
	
	

}
