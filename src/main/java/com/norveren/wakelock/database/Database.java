/*
 * Keeps a SQLite table of package and class names, one row per entry, keyed by an autoincrement
 * id. DbHelper creates the table the first time open() runs. open() must run before addItem,
 * delete, deleteAll or getCount, because they use the handle or helper it stores. getData reopens
 * on its own and turns rows into Item objects, newest first. Deleting the last remaining row also
 * clears the table and resets the id counter, so ids start again from 1.
 */
package com.norveren.wakelock.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norveren.wakelock.entries.Item;

import java.util.ArrayList;
import java.util.List;

public class Database {

    private static String DATABASE_NAME = "wakelock.db";
    private static String DATABASE_TABLE = "wakelock";
    private SQLiteDatabase sqLiteDatabase;
    private DbHelper dbHelper;
    private final Context context;
    
    private static final int DATABASE_VERSION = 1;
    private static String KEY_ROWID = "_id";
    private static String KEY_NAME = "name";
    private static String KEY_CLASS = "class";
    /**
     * Column order used by the getData query. It is public, so other code can build the same
     * projection.
     */
    public static String[] columns = new String[]{KEY_ROWID, KEY_NAME,KEY_CLASS};

	/**
	 * Both text columns are NOT NULL, so a row with a null name or class is rejected by SQLite.
	 */
	private static String CREATE_SQL = "CREATE TABLE " + DATABASE_TABLE +
									"(" +
									KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
									KEY_NAME + " TEXT NOT NULL" +", "+   KEY_CLASS + " TEXT NOT NULL"+");";

    public Database(Context context)
    {
    	this.context = context;
    }
    /**
     * Each call keeps the one helper, whose handle is reopened only if it was closed. getData
     * calls this itself on every read.
     */
    public Database open() throws SQLException{
    	if (dbHelper == null) {
    		dbHelper = new DbHelper(context);
    	}
    	sqLiteDatabase = dbHelper.getWritableDatabase();
    	return this;
    }
    
    public void close(){
    	dbHelper.close();
    }
    /**
     * Needs open() first. Returns the new row id, or -1 when SQLiteDatabase.insert fails, for
     * example on a null argument.
     */
    public long addItem(String str_packageName, String str_className){
    	
    	ContentValues contentValues = new ContentValues();
    	contentValues.put(KEY_NAME, str_packageName);
        contentValues.put(KEY_CLASS, str_className);

    	return sqLiteDatabase.insert(DATABASE_TABLE, null, contentValues);
    }
    
    /**
     * The id is put straight into the where clause, and an id that is not present deletes nothing.
     * getCount then uses the handle from open(). Once the table is empty, deleteAll also resets
     * the id sequence.
     */
    public void delete(long rowId){  
    	SQLiteDatabase db = dbHelper.getWritableDatabase();  
        db.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
        if(getCount()==0){
        	deleteAll();
        }
    } 
    public void deleteAll(){  
    	SQLiteDatabase db= dbHelper.getWritableDatabase();  
	    db.execSQL("DELETE FROM " + DATABASE_TABLE);  
	    //Reset the AUTOINCREMENT counter
	    db.execSQL("update sqlite_sequence set seq=0 where name='"+DATABASE_TABLE+"'"); 
    } 
    
    /**
     * With type 1 each Item gets only its id and addClass(className). With type 2 it gets its id
     * plus package and class. Any other type yields Items with only an id.
     */
    public List<Item> getData(int type)
    {
    	open();
        List<Item> list = new ArrayList<Item>();
        Cursor cursor = sqLiteDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
        
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            
        	int index_ROWID = cursor.getColumnIndex(KEY_ROWID);
        	int index_packageName = cursor.getColumnIndex(KEY_NAME);
        	int index_className = cursor.getColumnIndex(KEY_CLASS);
        	String packageName = cursor.getString(index_packageName);
        	String className = cursor.getString(index_className);
        	
            Item item = new Item(); 
            
    	    item.setId(cursor.getInt(index_ROWID));
        	
        	if(type==1){
        		item.addClass(className);
        	}else if(type==2){
        		item.setPackageName(packageName);
            	item.setClassName(className);
        	}
        	/**
        	 * add()从头插入
        	 */
            list.add(0, item);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }
    /**
     * Counts every row by querying all columns. It uses the handle stored by open(), so it fails
     * if open() was never called.
     */
    public int getCount() {
        Cursor cursor = sqLiteDatabase.query(DATABASE_TABLE, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
    
    /**
     * 用于管理数据库的创建和板本的升级
     */
    private static class DbHelper extends SQLiteOpenHelper {
    	
		public DbHelper(Context context) {
			// onCreate runs only when no database file exists yet. With version 1 and an empty
			// onUpgrade, the schema is whatever CREATE_SQL built.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
    }
}
