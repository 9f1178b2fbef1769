/*
 * Keeps a local SQLite store of chat messages, a summary row per chat partner, friend statuses and
 * blocked users. Every public method opens its own database handle, runs one or a few statements,
 * and closes the handle and any cursor before returning, so nothing stays open between calls.
 * tb_messages holds single messages keyed by fd_user_id, and tb_msguser holds per-user summaries
 * that addMsgUser writes and getMsgUserList reads back newest first. removeMessage, setReadAll and
 * setAllRead change both tables together. The friend and block tables are separate lists looked up
 * by user id.
 */
package com.quavolia.liveclub.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavolia.liveclub.data.MsgListInfo;
import com.quavolia.liveclub.data.MsgUserListInfo;

import java.util.ArrayList;

public class DBManager extends SQLiteOpenHelper {

	Context           m_context;
	
	public DBManager(Context context) {
		// Sets the database file name and schema version; raising the version makes onUpgrade wipe
		// and recreate all tables the next time the database is opened.
		super(context, "liveclub.db", null, 23);
		m_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Readers fetch rows with SELECT * and read columns by position, so this column order must
		// stay in step with the indices used in getMsgList and getMsgUserList.
		db.execSQL("CREATE TABLE tb_messages (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id INTEGER, "
				+ "fd_message TEXT, fd_time INTEGER, fd_me INTEGER, fd_status INTEGER, fd_type INTEGER);");

		db.execSQL("CREATE TABLE tb_msguser (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, fd_user_id INTEGER, "
				+ "fd_faceurl TEXT, fd_nickname TEXT, fd_sex INTEGER, fd_time INTEGER, fd_noread INTEGER, " +
				"fd_message TEXT, fd_vip INTEGER, fd_level INTEGER);");
		
		db.execSQL("CREATE TABLE tb_friend_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, fd_status INTEGER, fd_level INTEGER);");
		
		db.execSQL("CREATE TABLE tb_block_users (fd_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "fd_user_id INTEGER, fd_status INTEGER, fd_level INTEGER);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Any version change discards all stored messages, summaries, friends and blocks; existing
		// rows are not migrated.
		db.execSQL("DROP TABLE IF EXISTS tb_messages;");
		db.execSQL("DROP TABLE IF EXISTS tb_msguser;");
		db.execSQL("DROP TABLE IF EXISTS tb_friend_users;");
		db.execSQL("DROP TABLE IF EXISTS tb_block_users;");
		onCreate(db);
	}

	/**
	 * Appends a new row on each call with no duplicate check, so calling twice with the same
	 * values stores two rows.
	 */
	public void addMessage(int p_userId, String p_msg, long p_time, int p_me, int p_status, int p_type) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", p_userId);
		w_cv.put("fd_message", p_msg);
		w_cv.put("fd_time", p_time);
		w_cv.put("fd_me", p_me);
		w_cv.put("fd_status", p_status);
		w_cv.put("fd_type", p_type);
		w_db.insert("tb_messages", null, w_cv);

		w_db.close();
	}

	public ArrayList<MsgListInfo> getMsgList(int userId) {
		
		ArrayList<MsgListInfo> w_MsgList = new ArrayList<MsgListInfo>();

		SQLiteDatabase w_db = getReadableDatabase();
		// Rows come back oldest first; userId is an int, so concatenating it yields a plain
		// numeric literal.
		String w_strQuery = "SELECT * FROM tb_messages WHERE fd_user_id = "	+ userId + " ORDER BY fd_time ASC;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);

		while (w_cur.moveToNext()) {
			MsgListInfo w_MsgListInfo = new MsgListInfo();
			// Index 0 is fd_id and is skipped; indices 1 to 6 follow the CREATE TABLE column
			// order.
			w_MsgListInfo.userId = w_cur.getInt(1);
			w_MsgListInfo.message = w_cur.getString(2);
			w_MsgListInfo.time = w_cur.getLong(3);
			w_MsgListInfo.me = w_cur.getInt(4);
			w_MsgListInfo.status = w_cur.getInt(5);
			w_MsgListInfo.type = w_cur.getInt(6);
			w_MsgList.add(w_MsgListInfo);
		}

		w_cur.close();
		w_db.close();
		
		return w_MsgList;
	}

	public int getNoReadPosion(int userId) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		int w_Count = 0;
		
		// Counts this user's rows whose fd_status is 0, the value that setReadAll and setAllRead
		// write; returns 0 when the user has no rows.
		String w_strQuery = "SELECT COUNT(fd_id) FROM tb_messages WHERE fd_user_id = " + userId + " AND fd_status = 0;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		if (w_cur.moveToNext())	w_Count = w_cur.getInt(0);
		w_cur.close();

		w_db.close();
		
		return w_Count;
	}
	
	public int getFriendAddMsg(int userId) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		int w_Count = 0;

		// Counts this user's rows with fd_type 3; setFriendAddMsg resets exactly those rows to
		// type 0, after which this returns 0.
		String w_strQuery = "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_user_id = "	+ userId + " AND fd_type = 3;";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		if (w_cur.moveToNext())	w_Count = w_cur.getInt(0);
		w_cur.close();
		w_db.close();
		
		return w_Count;
	}

	public void setFriendAddMsg(int userId) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		
		String w_strQuery = "UPDATE tb_messages SET fd_type = 0 WHERE fd_user_id = " + userId + " AND fd_type = 3;";
		w_db.execSQL(w_strQuery);

		w_db.close();
	}
	
	public void setReceiveGiftHeartMsg(int userId, String p_Message, String p_ChangeMsg) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		
		// Both strings are bound as parameters, so quotes in them need no escaping; every row for
		// this user whose text equals p_Message exactly gets p_ChangeMsg as its text and fd_type
		// 2.
		String w_strQuery = "UPDATE tb_messages SET fd_type = 2, fd_message = ? WHERE fd_user_id = " 
							+ userId + " AND fd_message = ?;";
		w_db.execSQL(w_strQuery, new Object[] { p_ChangeMsg, p_Message });

		w_db.close();
	}
	
	public void setReadAll(int p_userId) {

		SQLiteDatabase w_db = getWritableDatabase();
		ContentValues w_newValues = new ContentValues();
		w_newValues.put("fd_status", 0);
		// Sets fd_status to 0 on all of this user's messages and clears the unread counter on the
		// user's summary row, so both tables change together for one user.
		w_db.update("tb_messages", w_newValues, "fd_user_id=?",	new String[] { String.valueOf(p_userId) });
		
		ContentValues w_newValues2 = new ContentValues();
		w_newValues2.put("fd_noread", 0);
		w_db.update("tb_msguser", w_newValues2, "fd_user_id=?", new String[] { String.valueOf(p_userId) });

		w_db.close();
	}

	public boolean getNewMsgCheck() {
		
		SQLiteDatabase w_db = getWritableDatabase();
		int w_Count = 0;
		// Returns true as soon as any message of any user has fd_status 1, the same value
		// addMsgUser counts into fd_noread.
		String w_strQuery = "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_status = 1";
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);
		if (w_cursor.moveToNext()) w_Count = w_cursor.getInt(0);
		w_cursor.close();
		w_db.close();
		
		return (w_Count > 0) ? true : false; 
	}

	public void setTranslateMsg(int p_userId, String p_Message, String p_TransMsg) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		ContentValues w_newValues = new ContentValues();
		// Only rows still at fd_type 0 whose text matches exactly are changed; the stored text
		// becomes the original, a newline, then the translation (for example, "hi" and "salut"
		// give "hi\nsalut"), and fd_type becomes 10.
		w_newValues.put("fd_type", 10);
		w_newValues.put("fd_message", p_Message + "\n" + p_TransMsg);
		w_db.update("tb_messages", w_newValues, "fd_user_id=? AND fd_message=? AND fd_type=0", 
				     new String[] { String.valueOf(p_userId), p_Message });
		w_db.close();
	}

	public void setTransProcess(int p_userId, String p_Message) {

		SQLiteDatabase w_db = getReadableDatabase();
		ContentValues w_newValues = new ContentValues();
		// Marks matching type-0 rows as type 10 without changing their text; after that,
		// setTranslateMsg no longer matches them, because it also requires fd_type 0.
		w_newValues.put("fd_type", 10);
		w_db.update("tb_messages", w_newValues, "fd_user_id=? AND fd_message=? AND fd_type=0", 
				     new String[] { String.valueOf(p_userId), p_Message });
		w_db.close();
	}
	
	public void removeMessage(int userId) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		// Deletes the user's conversation and summary row; friend and block entries for the user
		// are kept.
		w_db.delete("tb_messages", "fd_user_id=?", new String[] { String.valueOf(userId) });
		w_db.delete("tb_msguser",   "fd_user_id=?", new String[] { String.valueOf(userId) });
		w_db.close();
	}

	public void setAllRead() {
		
		SQLiteDatabase w_db = getWritableDatabase();
		w_db.execSQL("UPDATE tb_messages SET fd_status = 0;");
		w_db.execSQL("UPDATE tb_msguser SET fd_noread = 0;");
		w_db.close();
	}
	
	public void setAllDeleteMessage() {
		
		SQLiteDatabase w_db = getWritableDatabase();
		// Clears only messages and summaries, while allClearDB also empties the friend and block
		// tables.
		w_db.execSQL("DELETE FROM tb_messages;");
		w_db.execSQL("DELETE FROM tb_msguser;");
		w_db.close();
	}

	public void addMsgUser(int p_userId, String p_face, String p_nick, int p_sex, 
						   long p_time, String p_msg, boolean p_isread, int p_vip) {
		int w_read = 0;
		boolean w_bAlreadyExist = false;

		SQLiteDatabase w_db = getReadableDatabase();

		// At most one tb_msguser row per user is expected. Only the first row is checked, but the
		// update below writes to every row for that user.
		String w_strQuery = "SELECT * FROM tb_msguser WHERE fd_user_id = "	+ p_userId;
		Cursor w_cursor = w_db.rawQuery(w_strQuery, null);

		if (w_cursor.moveToNext()) {
			w_bAlreadyExist = true;

			// For a user who already has a summary, p_isread is ignored and the unread value is
			// recounted from this user's messages with fd_status 1; for example, three such rows
			// give fd_noread 3.
			String w_strQuery2 = "SELECT COUNT(fd_user_id) FROM tb_messages WHERE fd_user_id = "
					+ p_userId + " AND fd_status = 1";
			Cursor w_cursor2 = w_db.rawQuery(w_strQuery2, null);
			if (w_cursor2.moveToNext())	w_read = w_cursor2.getInt(0);
			w_cursor2.close();
		} else {
			// For a new user the counter starts at 1 when p_isread is true and at 0 otherwise.
			w_read = (p_isread) ? 1 : 0;
		}
		w_cursor.close();
		// The read handle is closed before a writable one is opened, so the existence check and
		// the write below are separate steps rather than one transaction.
		w_db.close();

		w_db = getWritableDatabase();

		if (w_bAlreadyExist) {
			ContentValues w_cv = new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			// fd_level is not set here, so it keeps its previous value on update and is null on
			// insert.
			w_db.update("tb_msguser", w_cv, "fd_user_id=?", new String[] { String.valueOf(p_userId) });
		} else {
			ContentValues w_cv = new ContentValues();
			w_cv.put("fd_user_id", p_userId);
			w_cv.put("fd_faceurl", p_face);
			w_cv.put("fd_nickname", p_nick);
			w_cv.put("fd_sex", p_sex);
			w_cv.put("fd_time", p_time);
			w_cv.put("fd_noread", w_read);
			w_cv.put("fd_message", p_msg);
			w_cv.put("fd_vip", p_vip);
			w_db.insert("tb_msguser", null, w_cv);
		}
		
		w_db.close();
	}

	public ArrayList<MsgUserListInfo> getMsgUserList() {
		
		ArrayList<MsgUserListInfo> w_MsgUserList = new ArrayList<MsgUserListInfo>();

		SQLiteDatabase w_db = getReadableDatabase();
		// Summaries come back newest first; column 9, fd_level, is not read.
		String w_strQuery = "SELECT * FROM tb_msguser ORDER BY fd_time DESC;"; 
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);

		while (w_cur.moveToNext()) {
			MsgUserListInfo w_MsgUserListInfo = new MsgUserListInfo();
			w_MsgUserListInfo.UserId   = w_cur.getInt(1);
			w_MsgUserListInfo.ImageURL = w_cur.getString(2);
			w_MsgUserListInfo.NickName = w_cur.getString(3);
			w_MsgUserListInfo.Sex      = w_cur.getInt(4);
			w_MsgUserListInfo.Time     = w_cur.getLong(5);
			w_MsgUserListInfo.Read     = w_cur.getInt(6);
			w_MsgUserListInfo.Msg      = w_cur.getString(7);
			w_MsgUserListInfo.Vip      = w_cur.getInt(8);
			w_MsgUserList.add(w_MsgUserListInfo);
		}

		w_cur.close();
		w_db.close();
		
		return w_MsgUserList;
	}
	
	public void addFriendUser( int userId, int status ) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", userId);
		w_cv.put("fd_status", status);
		// Each call inserts a new row, so repeated calls add further rows for the same user
		// instead of replacing one.
		w_db.insert("tb_friend_users", null, w_cv);

		w_db.close();
	}
	
	public void removeFriendUser(int userId) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		w_db.delete("tb_friend_users", "fd_user_id=?", new String[] {String.valueOf(userId)});
		w_db.close();
	}
	
	public int isFriendUser(int userId) {

		SQLiteDatabase w_db = getReadableDatabase();
		int w_FriendSt = 0;
		// Returns fd_status from the first matching row, or 0 when the user has no row, so a
		// missing user cannot be told apart from a stored status of 0.
		String w_strQuery = "SELECT fd_status FROM tb_friend_users WHERE fd_user_id = " + userId + ";";
		Cursor w_cur = w_db.rawQuery(w_strQuery, null);
		if (w_cur.moveToNext()) w_FriendSt = w_cur.getInt(0);
		w_cur.close();
		w_db.close();
		
		return w_FriendSt;
	}
	
	public void changeFriend(int p_UserId, int p_Status) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		// Changes only existing rows; if the user was never added, nothing happens and
		// isFriendUser keeps returning 0.
		w_db.execSQL("UPDATE tb_friend_users SET fd_status = " + p_Status + " WHERE fd_user_id = " + p_UserId + ";");
		w_db.close();
	}
	
	public void addBlockUser( int userId ) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		
		ContentValues w_cv = new ContentValues();
		w_cv.put("fd_user_id", userId);
		// Only fd_user_id is stored, so fd_status and fd_level stay null.
		w_db.insert("tb_block_users", null, w_cv);

		w_db.close();
	}

	public void removeBlockUser(int userId) {
		
		SQLiteDatabase w_db = getWritableDatabase();
		// Removes every row for the user, so rows left by repeated addBlockUser calls are all
		// cleared at once.
		w_db.delete("tb_block_users", "fd_user_id=?", new String[] {String.valueOf(userId)});
		w_db.close();
	}
	
	public boolean isBlockUser( int userId ) {
		
		SQLiteDatabase w_db = getReadableDatabase();
		Cursor w_cursor = w_db.query("tb_block_users", new String[]{"fd_id"}, "fd_user_id=?", new String[]{String.valueOf(userId)}, "", "", "");
		// Returns true if at least one row exists for the user; only fd_id is selected because
		// presence is all that is checked.
		boolean w_bIsBlock = w_cursor.moveToNext();
		w_cursor.close();
		w_db.close();
		return w_bIsBlock;
	}
	
	public void allClearDB() {
		
		SQLiteDatabase w_db = getWritableDatabase();
		// WHERE 1 matches every row, so all four tables are emptied but their schemas remain, and
		// no onCreate call is needed afterwards.
		w_db.execSQL("DELETE FROM tb_messages WHERE 1;");
		w_db.execSQL("DELETE FROM tb_msguser WHERE 1;");
		w_db.execSQL("DELETE FROM tb_friend_users WHERE 1;");
		w_db.execSQL("DELETE FROM tb_block_users WHERE 1;");
		w_db.close();
	}
}
