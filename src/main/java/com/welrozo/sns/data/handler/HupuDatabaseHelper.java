/*
 * Keeps an on-device SQLite cache of forum data in six tables: categories, forums, thread lists,
 * full thread content, replies and per-user board passwords. Callers share one instance from
 * getInstance. Its constructor opens the writable database at once and stores it in db, and every
 * read and write method uses that field. Most save methods look a row up by its id column first,
 * then update it if found or insert it if not. A schema version change drops all six tables and
 * rebuilds them empty.
 */
package com.welrozo.sns.data.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrozo.sns.base.Constant;
import com.welrozo.sns.data.model.HupuBBSCategory;
import com.welrozo.sns.data.model.HupuBBSForum;
import com.welrozo.sns.data.model.HupuBBSMainPost;
import com.welrozo.sns.data.model.HupuBBSPost;
import com.welrozo.sns.data.model.HupuBBSReply;

import java.util.ArrayList;

public class HupuDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Shared handle for every query; set by the constructor, so no method reopens the database.
	 */
	private SQLiteDatabase db;
	private static HupuDatabaseHelper databaseHelper;

	public HupuDatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		// Opening here makes the framework run onCreate on first use or onUpgrade when the stored
		// version differs from the version passed in, before any cache method runs.
		super(context, name, factory, version);
		if (this.db == null){
        	db = getWritableDatabase();
        }
	}
	
	/**
	 * Keeps the helper built on the first call, so the context passed to later calls is ignored.
	 * Calls with the same Constant.DB_VERSION share one connection and one db field.
	 */
	public static HupuDatabaseHelper getInstance(Context context){
		if (databaseHelper == null){
			databaseHelper = new HupuDatabaseHelper(context, "hupu_sns.db",null, Constant.DB_VERSION);
		}
		return databaseHelper;
	}

	/**
	 * No table has a UNIQUE constraint on tid, fid, cid or pid; only the autoincrement _id is a
	 * key. One row per id holds only because the save methods update matching rows instead of
	 * inserting again.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//建立table
		db.execSQL("CREATE TABLE categorys(_id INTEGER PRIMARY KEY AUTOINCREMENT, cid INTEGER, name text)");
		db.execSQL("CREATE TABLE forum(_id INTEGER PRIMARY KEY AUTOINCREMENT,fid INTEGER, name text, cid INTEGER, forum_type text, user text," +
				"forum_order integer,user_forum_order integer)");	
		db.execSQL("CREATE TABLE post(_id INTEGER PRIMARY KEY AUTOINCREMENT,tid INTEGER, fid INTEGER, subject text, postdate INTEGER," +
				" lastpost text,replies INTEGER, lights INTEGER)");
		db.execSQL("CREATE TABLE content(_id INTEGER PRIMARY KEY AUTOINCREMENT,tid INTEGER, fid INTEGER, subject TEXT, " +
					"postdate INTEGER, lastpost INTEGER, lastposter TEXT, username TEXT,uid TEXT, replies INTEGER, content TEXT, " +
					"locked INTEGER, digest INTEGER, lights INTEGER, recs INTEGER, boardname TEXT, boardurl TEXT, url TEXT)");
		db.execSQL("CREATE TABLE reply(_id INTEGER PRIMARY KEY AUTOINCREMENT,tid INTEGER,pid INTEGER,author text,authorid text," +
				"postdate INTEGER,content text,light INTEGER,isLight INTEGER)");
		db.execSQL("CREATE TABLE boardpw(_id INTEGER PRIMARY KEY AUTOINCREMENT, fid INTEGER, uid text, boardpw text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// getWritableDatabase can call this before the constructor has stored its handle, so the
		// field may still be null here; the constructor then stores the value getWritableDatabase
		// returns.
		if (this.db == null){
        	this.db = db;
        }
		
		//更新table
		db.execSQL("DROP TABLE IF EXISTS categorys");
		db.execSQL("DROP TABLE IF EXISTS forum");
        db.execSQL("DROP TABLE IF EXISTS post");
        db.execSQL("DROP TABLE IF EXISTS content");
        db.execSQL("DROP TABLE IF EXISTS reply");
        db.execSQL("DROP TABLE IF EXISTS boardpw");
        // Recreates the same schema as a fresh install, so any version change discards all cached
        // rows, including saved board passwords.
        onCreate(db);
		
	}
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
	/**
	 * 清除离线缓存
	 */
	public void clearCache(){
		// Deletes rows but keeps the tables, unlike onUpgrade, which drops and recreates them.
		clearTable("categorys");
		clearTable("forum");
		clearTable("post");
		clearTable("content");
		clearTable("reply");
		clearTable("boardpw");
	}
	/**
	 * Each entry is used directly as a table name with no WHERE clause, so every row of each named
	 * table is removed; a null array throws NullPointerException.
	 */
	public void deleteAllByTableName(String[] deleteTables){
		for (int i = 0; i < deleteTables.length; i++){
			db.delete(deleteTables[i], null, null);
		}
	}
	
	/******************版块密码存储,读取************************/
	public void saveForumPwd(String fid, String pwd, String uid){
		ContentValues values = new ContentValues();
		values.put("fid", fid);
		values.put("boardpw", pwd);
		values.put("uid", uid);
		// An empty result from the lookup means no row exists for this fid and uid pair, so a new
		// row is inserted; otherwise the stored password for that pair is replaced.
		if (queryForumPwByFid(fid, uid).length() == 0){
			db.insert("boardpw", "null", values);
		}else{
			db.update("boardpw", values, "fid=? and uid=?", new String[]{String.valueOf(fid), String.valueOf(uid)});
		}
	}
	/**
	 * Returns the boardpw of the first matching row, or an empty string when the fid and uid pair
	 * has no row.
	 */
	public String queryForumPwByFid(String fid, String uid){
		String result = "";
		String[] columns = {"boardpw"};
		Cursor cs = db.query("boardpw", columns, "fid=? and uid=?", new String[]{String.valueOf(fid), String.valueOf(uid)}, null, null, null);
		if (cs.getCount() > 0){
			cs.moveToFirst();
			result = cs.getString(0);
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return result;
	}
	
	/******************论坛分类存储,读取***********************/
	
	/**保存论坛分类
	 * @param categorys
	 */
	public void saveCategory(ArrayList<HupuBBSCategory> categorys){
		// Upserts by cid: a category already cached under that cid has its name overwritten, and a
		// new cid gets a new row.
		for (int i = 0; i < categorys.size(); i++){
		ContentValues values = new ContentValues();
		values.put("cid", categorys.get(i).getCategoryId());
		values.put("name", categorys.get(i).getCategoryName());
			if (queryCategoryById(categorys.get(i).getCategoryId()) == null){
				db.insert("categorys", "null", values);
			}else{
				db.update("categorys", values, "cid=?", new String[]{String.valueOf(categorys.get(i).getCategoryId())});
			}	
		}
	}
	/**查询论坛分类by cid
	 * @param cid
	 * @return
	 */
	public HupuBBSCategory queryCategoryById(String cid){
		// Reads only the first row with this cid and builds the category from its cid and name;
		// returns null when none match.
		String[] columns = {"cid","name"};
		HupuBBSCategory category = null;
		Cursor cs = db.query("categorys", columns, "cid=?", new String[]{String.valueOf(cid)}, null, null, null);
		if (cs.getCount() > 0){
			cs.moveToFirst();
			category = new HupuBBSCategory(cs.getString(0), cs.getString(1));
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return category;
	}
	/**查询所有论坛分类
	 * @return
	 */
	public ArrayList<HupuBBSCategory> queryAllCategory(){
		ArrayList<HupuBBSCategory> categorys = new ArrayList<HupuBBSCategory>();
		String[] columns = {"cid","name"};
		Cursor cs = db.query("categorys", columns, null, null, null, null, null);
		// moveToFirst on an empty cursor leaves getCount at 0, so the loop body never runs and an
		// empty list is returned.
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++){
			HupuBBSCategory category = new HupuBBSCategory(cs.getString(0), cs.getString(1));
			categorys.add(category);
			cs.moveToNext();
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return categorys;
	}
	
	/******************所有版块存储,读取***********************/
	
	
	/**保存版块列表
	 * @param forums
	 * @param user
	 */
	public void saveForum(ArrayList<HupuBBSForum> forums,String user){
		// A missing user is stored as "0", the same default queryAllForumById applies, so forums
		// saved and queried without a user find each other.
		if (user == null){
			user = "0";
		}
		for (int i = 0; i < forums.size(); i++){
		ContentValues values = new ContentValues();
		values.put("fid", forums.get(i).getForumId());
		values.put("name", forums.get(i).getForumName());
		values.put("cid", forums.get(i).getCategoryId());
		values.put("forum_type", "0");
		values.put("user", user);
		//consider order
		values.put("forum_order", i);
		HupuBBSForum storedForum = queryForumById(forums.get(i).getForumId());
		if (storedForum == null){
			db.insert("forum", "null", values);
		}else{
			// Only runs for a forum already cached; a new forum keeps forum_type "0".
			if (storedForum.getForumType().equals(user)){
				values.put("forum_type", user);
			}
			// The update matches on fid alone, so a forum saved earlier under another user moves
			// to this user and its order is overwritten.
			db.update("forum", values, "fid=?", new String[]{String.valueOf(forums.get(i).getForumId())});
		}
	}
	}
	/**查询版块 by fid
	 * @param fid
	 * @return
	 */
	public HupuBBSForum queryForumById(String fid){
		String[] columns = {"fid","name","cid","forum_type","user","forum_order"};
		HupuBBSForum forum =null;
		Cursor cs = db.query("forum", columns, "fid=?", new String[]{String.valueOf(fid)}, null, null, null);
		if (cs.getCount() > 0){
			cs.moveToFirst();
			// Constructor arguments come in the order cid, fid, name, forum_type (cursor columns
			// 2, 0, 1, 3); user and forum_order are selected but not passed on.
			forum = new HupuBBSForum(cs.getString(2), cs.getString(0), cs.getString(1), cs.getString(3));
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return forum;
	}
	/**查询板块列表by cid
	 * @param cid
	 * @param user
	 * @return
	 */
	public ArrayList<HupuBBSForum> queryAllForumById(String cid, String user){
		if (user == null){
			user = "0";
		}
		ArrayList<HupuBBSForum> forums = new ArrayList<HupuBBSForum>();
		String[] columns = {"fid","name","cid","forum_type","user","forum_order"};
		String sql = "cid=? and user=?";
		// Both cid and user must match, and rows come back in forum_order, the list positions
		// written by saveForum.
		Cursor cs = db.query("forum", columns, sql, new String[]{String.valueOf(cid), String.valueOf(user)}, null, null, "forum_order ASC");
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++){
			HupuBBSForum forum = new HupuBBSForum(cs.getString(2), cs.getString(0), cs.getString(1), cs.getString(3));
			forums.add(forum);
			cs.moveToNext();
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return forums;
	}
	
	/********************用户订阅版块存储,读取****************/
	
	
	/** 保存用户订阅板块
	 * @param forums
	 */
	public void saveUserForums(ArrayList<HupuBBSForum> forums){
		// Subscribed forums are stored in the same forum table as the full list, with user forced
		// to "0" and their list position saved in user_forum_order rather than forum_order.
		for (int i = 0; i < forums.size(); i++){
			ContentValues values = new ContentValues();
			values.put("fid", forums.get(i).getForumId());
			values.put("name", forums.get(i).getForumName());
			values.put("cid", forums.get(i).getCategoryId());
			values.put("forum_type", forums.get(i).getForumType());
			values.put("user", "0");
			values.put("user_forum_order", i);
			if (queryForumById(forums.get(i).getForumId()) == null){
				db.insert("forum", "null", values);
			}else{
				db.update("forum", values, "fid=?", new String[]{String.valueOf(forums.get(i).getForumId())});
			}
		}
	}
	/** 保存用户订阅板块
	 * @param forum
	 */
	public void saveUserForum(HupuBBSForum forum){
			ContentValues values = new ContentValues();
			values.put("fid", forum.getForumId());
			values.put("name", forum.getForumName());
			values.put("cid", forum.getCategoryId());
			values.put("forum_type", forum.getForumType());
			// The new forum's position is the current count of forums with the same type: with
			// four already stored it gets 4 and sorts last. If this forum already has that type,
			// the count includes it.
			values.put("user_forum_order",queryAllUserForum(forum.getForumType()).size());
			// Unlike saveUserForums, user is not written, so an existing row keeps its user value
			// and a new row leaves it unset.
			if (queryForumById(forum.getForumId()) == null){
				db.insert("forum", "null", values);
			}else{
				db.update("forum", values, "fid=?", new String[]{String.valueOf(forum.getForumId())});
			}
		}
	
	/**查询用户订阅板块
	 * @param forumType
	 * @return
	 */
	public ArrayList<HupuBBSForum> queryAllUserForum(String forumType){
		ArrayList<HupuBBSForum> forums = new ArrayList<HupuBBSForum>();
		String[] columns = {"fid","name","cid","forum_type"};
		// Filters on forum_type only, across all users, ordered by the positions written by
		// saveUserForums and saveUserForum.
		Cursor cs = db.query("forum", columns, "forum_type=?", new String[]{String.valueOf(forumType)}, null, null, "user_forum_order ASC");
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++){
			HupuBBSForum forum = new HupuBBSForum(cs.getString(2), cs.getString(0), cs.getString(1), cs.getString(3));
			forums.add(forum);
			cs.moveToNext();
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return forums;
	}
	
	/**清除table
	 * @param table
	 */
	public void clearTable(String table){
		db.delete(table, null, null);
	}
	
	/******************HupuBBSPost存储,读取*******************/
	
	
	/**清除板块下存储的主题列表 by fid
	 * @param fid
	 */
	public void clearForumPostListByFid(String fid){
		// Lets a caller drop a forum's cached thread list before saving a fresh page, so threads
		// no longer on the page do not linger.
		db.delete("post", "fid=?", new String[]{String.valueOf(fid)});
	}
	
	/**保存主题列表
	 * @param posts
	 */
	public void savePostList(ArrayList<HupuBBSPost> posts){
		for (int i = 0; i < posts.size(); i++){
		ContentValues values = new ContentValues();
		// The tid column is filled from the post's getPid, and the lookup and update below also
		// use that value, so tid and pid refer to the same id for list posts.
		values.put("tid", posts.get(i).getPid());
		values.put("fid", posts.get(i).getFid());
		values.put("subject", posts.get(i).getTitle());
		values.put("postdate", posts.get(i).getTime());
		values.put("lastpost", posts.get(i).getLastPost());
		values.put("replies", posts.get(i).getReplies());
		values.put("lights", posts.get(i).getLights());
			if (queryPostListById(posts.get(i).getPid()) == null){
				db.insert("post", "null", values);
			}else{
				db.update("post", values, "tid=?", new String[]{String.valueOf(posts.get(i).getPid())});
			}
		}
	}
	
	/** 查询主题(内部调用)
	 * @param pid
	 * @return
	 */
	private HupuBBSPost queryPostListById(long pid){
		// postdate and lastpost are read as strings and parsed with Long.parseLong, so a stored
		// value that is null or not a whole number throws NumberFormatException instead of
		// returning a post.
		String[] columns = {"tid","fid","subject","postdate","lastpost","replies","lights"};
		HupuBBSPost post = null;
		Cursor cs = db.query("post", columns, "tid=?", new String[]{String.valueOf(pid)}, null, null, null);
		if (cs.getCount() > 0){
			cs.moveToFirst();
			post = new HupuBBSPost(cs.getLong(0), cs.getString(1), cs.getString(2), Long.parseLong(cs.getString(3)),
					Long.parseLong(cs.getString(4)), cs.getInt(5), cs.getInt(6));
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return post;
	}
	/** 查询主题列表 by fid
	 * @param fid
	 * @param isAll
	 * @return
	 */
	public ArrayList<HupuBBSPost> queryAllPostListById(String fid, boolean isAll){
		
		ArrayList<HupuBBSPost> postList = new ArrayList<HupuBBSPost>();
		String[] columns = {"tid","fid","subject","postdate","lastpost","replies","lights"};
		// No ORDER BY, so posts come back in the order SQLite returns them. isAll is not read.
		Cursor cs = db.query("post", columns, "fid=?", new String[]{String.valueOf(fid)}, null, null, null);
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++){
			HupuBBSPost post = new HupuBBSPost(cs.getLong(0), cs.getString(1), cs.getString(2), Long.parseLong(cs.getString(3)),
					Long.parseLong(cs.getString(4)), cs.getInt(5), cs.getInt(6));
			postList.add(post);
			cs.moveToNext();
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return postList;
	}
	
	/******************HupuBBSMainPost存储,读取*******************/
	
	
	/**保存指定主题
	 * @param post
	 */
	public void savePost(HupuBBSMainPost post) {
		ContentValues values = new ContentValues();
		values.put("tid", post.getTid());
		values.put("fid",post.getFid());
		values.put("subject", post.getSubject());
		values.put("postdate", post.getPostDate());
		values.put("replies", post.getReplies());
		values.put("lights", post.getLights());
		values.put("lastpost", post.getLastpost());
		values.put("lastposter", post.getLastposter());
		values.put("digest", post.getDigest());
		values.put("recs", post.getRecs());
		values.put("boardname", post.getBoardname());
		values.put("boardurl", post.getBoardurl());
		values.put("url", post.getUrl());
		values.put("content", post.getContent());
		values.put("locked", post.getLocked());
		values.put("username", post.getUsername());
		values.put("uid", post.getUid());
		
		// Upsert keyed by tid in the content table; the existence check runs the full
		// queryPostById read, so it shares that method's parsing rules.
		if (queryPostById(post.getTid()) == null){
			db.insert("content", "null", values);
		}else{
			db.update("content", values, "tid=?", new String[]{String.valueOf(post.getTid())});
		}
	}
	/**查询主题
	 * @param tid
	 * @return
	 */
	public HupuBBSMainPost queryPostById(String tid){
		HupuBBSMainPost content = null;
		String[] columns = new String[]{"tid","fid","subject","postdate","lastpost","lastposter","username",
				"uid","replies","content","locked","digest","lights","recs","boardname","boardurl","url"};
		Cursor cs = db.query("content", columns, "tid=?", new String[]{String.valueOf(tid)}, null, null, null);
		if (cs.getCount() > 0){
			cs.moveToFirst();
			// postdate is parsed from a string while lastpost is read directly as a long; the
			// remaining arguments follow the columns array in order.
			content = new HupuBBSMainPost(cs.getString(0), cs.getString(1), cs.getString(2), Long.parseLong(cs.getString(3)), cs.getLong(4), cs.getString(5), 
					cs.getString(6), cs.getString(7), cs.getInt(8), cs.getString(9), cs.getInt(10), cs.getInt(11), cs.getInt(12), cs.getInt(13), cs.getString(14), cs.getString(15), cs.getString(16));
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return content;
	}
	
	/********************缓存帖子存储,读取*******************/
	
	/**清除指定主题下的回复列表
	 * @param tid
	 */
	public void clearPostReplyListByPid(String tid){
		// Removes every cached reply of one thread, including those flagged isLight.
		db.delete("reply", "tid=?", new String[]{String.valueOf(tid)});
	}
	
	/**保存回复列表
	 * @param replies
	 */
	public void saveReplies(ArrayList<HupuBBSReply> replies){
		// The cursor is only used to count matches; these columns are never read.
		String[] columns = new String[]{"pid","author","authorid","postdate","content"};
		for (int i = 0; i < replies.size(); i++){
			HupuBBSReply reply = replies.get(i);
			ContentValues values = new ContentValues();
			values.put("tid", reply.getTid());
			values.put("pid", reply.getPid());
			values.put("author", reply.getAuthor());
			values.put("authorid", reply.getAuthorid());
			values.put("postdate", reply.getPostdate());
			values.put("content",reply.getContent());
			values.put("light", reply.getLights());
			// Stored as 1 or 0 so queryLightReplyById can select highlighted replies with
			// isLight=1.
			values.put("isLight", reply.isLightPost()? 1: 0);
			// A reply counts as already cached only when tid, pid, author and authorid all match;
			// a change to any of them inserts a second row.
			String sql = "tid=?" +" and "+"pid=?" +" and "+"author=?" +" and "+
						"authorid=?";
			// the values are bound instead of concatenated
			String[] args = new String[]{String.valueOf(reply.getTid()), String.valueOf(reply.getPid()),
					String.valueOf(reply.getAuthor()), String.valueOf(reply.getAuthorid())};
			Cursor cs = db.query("reply", columns, sql, args, null, null, null);
			if (cs != null && cs.getCount() > 0 ){
				// The update uses the same clause and arguments as the lookup, so every matching
				// row is overwritten with the new content and light counts.
				db.update("reply", values, sql, args);
			}else{
				db.insert("reply", "null", values);
			}
			if (cs != null){
				cs.deactivate();
				cs.close();
			}
		}
	}
	/**查询指定主题下的回复列表
	 * @param tid
	 * @param order
	 * @return
	 */
	public  ArrayList<HupuBBSReply> queryReplyById(String tid,String order){
		ArrayList<HupuBBSReply> replies = new ArrayList<HupuBBSReply>();
		String[] columns = new String[]{"tid","pid","author","authorid","postdate","content", "light"};
		// order is passed straight through as the ORDER BY clause (for example "postdate ASC");
		// null leaves the order to SQLite. The last argument is a null LIMIT, so all matching rows
		// are returned.
		Cursor cs = db.query("reply", columns, "tid=?", new String[]{String.valueOf(tid)}, null, null, order, null);
		cs.moveToFirst();
		if (cs.getCount()> 0){
			
			for (int i = 0; i < cs.getCount(); i++){
				// isLight is not selected, so the built reply carries the light count but not the
				// highlighted flag.
				HupuBBSReply reply = new HupuBBSReply(cs.getString(0), cs.getString(1),cs.getString(2),cs.getString(3),
						cs.getLong(4), cs.getString(5), cs.getInt(6));
				replies.add(reply);
				cs.moveToNext();
			}
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return replies;
	}
	/**
	 * Returns only the replies that saveReplies flagged as highlighted for this thread, sorted by
	 * light count from lowest to highest.
	 */
	public  ArrayList<HupuBBSReply> queryLightReplyById(String tid){
		ArrayList<HupuBBSReply> lightReplies = new ArrayList<HupuBBSReply>();
		String[] columns = new String[]{"tid","pid","author","authorid","postdate","content", "light"};
		Cursor cs = db.query("reply", columns, "tid=? and isLight=1", new String[]{String.valueOf(tid)}, null, null, "light ASC");
		cs.moveToFirst();
		if (cs.getCount()> 0){
			
			for (int i = 0; i < cs.getCount(); i++){
				HupuBBSReply reply = new HupuBBSReply(cs.getString(0), cs.getString(1),cs.getString(2),cs.getString(3),
						cs.getLong(4), cs.getString(5), cs.getInt(6));
				lightReplies.add(reply);
				cs.moveToNext();
			}
		}
		if (cs != null){
			cs.deactivate();
			cs.close();
		}
		return lightReplies;
	}

}
