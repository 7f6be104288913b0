/*
 * Records video download entries in one SQLite table, with one helper per table name and a
 * database file of the same name. insertDownload creates a row with start and end at 0,
 * vediostatus 300 and the current Constant.USERNAME; the update methods then rewrite whole rows by
 * id. The list methods split rows by comparing vediostatus with 400, so a fresh row appears in
 * listUnfinished until its status is set to 400. Reads rebuild Download objects column by column
 * in the order the columns were selected.
 */
package com.evvizo.tiku.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Download;

import java.util.ArrayList;
import java.util.List;

public class DownloadDbHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private String tableName = "";
    /**
     * Compiled on each insertDownload call and closed on both the success and the failure path of
     * that call.
     */
    private SQLiteStatement insertStatement;

    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DownloadDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * The file name is tableName + ".db"; tableName is set after this(...) but before any database
     * open triggers onCreate.
     */
    public DownloadDbHelper(Context context, String tableName) {
        this(context, tableName + ".db", null, DB_VERSION);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = createTableSql(tableName);
        sqLiteDatabase.execSQL(sql);
    }

    private String createTableSql(String tableName) {
        // id is text with no key or uniqueness constraint, so the same id can be inserted more
        // than once, and the id-based read, update and delete then act on every matching row.
        return "create table " + tableName + "(id varchar,start integer,end integer,time integer,filename varchar,vediostatus integer,username varchar)";
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Dropping the table loses every download record on a version change.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(sqLiteDatabase);
    }

    //写入开始下载的视频信息
    public void insertDownload(String id, Long time, String filename, OperationCallback callback) {
        SQLiteDatabase db = this.getWritableDatabase();
        String insertSQL = "insert into %s(id,start,end,time,filename,vediostatus,username) values (?,?,?,?,?,?,?)";
        insertStatement = db.compileStatement(String.format(insertSQL, tableName));  //预编译sql语句
        // A single insert inside a transaction; on SQLException, endTransaction without success
        // rolls it back and onFailure is called.
        db.beginTransaction();
        try {
            insertStatement.bindString(1, id);
            insertStatement.bindLong(2, 0);
            insertStatement.bindLong(3, 0);
            insertStatement.bindLong(4, time);
            insertStatement.bindString(5, filename);
            // 300 is below 400, so new rows are returned by listUnfinished and not by
            // listFinished.
            insertStatement.bindLong(6, 300);
            // The username is read from the shared Constant.USERNAME at insert time rather than
            // passed in.
            insertStatement.bindString(7, Constant.USERNAME);
            insertStatement.executeInsert();
            insertStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            callback.onSuccess();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            insertStatement.close();
            db.endTransaction();
            db.close();
            callback.onFailure("数据库错误");
        }
    }

    //根据唯一标识查询
    public Download findById(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select id,start,end,time,filename,vediostatus,username from " + tableName + " where id=?";

        Cursor cursor = db.rawQuery(sql, new String[]{id});
        // Returns an unfilled Download when no row matches, never null; with duplicate ids the
        // last row read wins.
        Download download = new Download();
        while (cursor.moveToNext()) {
            download.setId(cursor.getString(0));
            download.setStart(cursor.getLong(1));
            download.setEnd(cursor.getLong(2));
            download.setTime(cursor.getLong(3));
            download.setFilename(cursor.getString(4));
            download.setVediostatus(cursor.getInt(5));
            download.setUsername(cursor.getString(6));
        }
        cursor.close();
        db.close();
        return download;
    }

    //返回所有
    public List<Download> listAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Ascending by time, the value given to insertDownload or later written by an update.
        String sql = "select id,start,end ,time,filename,vediostatus,username from " + tableName + " order by time";

        Cursor cursor = db.rawQuery(sql, null);
        List<Download> downloads = new ArrayList<>();
        while (cursor.moveToNext()) {
            Download download = new Download();
            download.setId(cursor.getString(0));
            download.setStart(cursor.getLong(1));
            download.setEnd(cursor.getLong(2));
            download.setTime(cursor.getLong(3));
            download.setFilename(cursor.getString(4));
            download.setVediostatus(cursor.getInt(5));
            download.setUsername(cursor.getString(6));
            downloads.add(download);
        }
        cursor.close();
        db.close();
        return downloads;
    }

    //返回未完成
    public List<Download> listUnfinished() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Strictly below 400; rows with a status above 400 appear in neither this list nor
        // listFinished.
        String sql = "select id,start,end ,time,filename,vediostatus,username from " + tableName + " where vediostatus < 400";

        Cursor cursor = db.rawQuery(sql, null);
        List<Download> downloads = new ArrayList<>();
        while (cursor.moveToNext()) {
            Download download = new Download();
            download.setId(cursor.getString(0));
            download.setStart(cursor.getLong(1));
            download.setEnd(cursor.getLong(2));
            download.setTime(cursor.getLong(3));
            download.setFilename(cursor.getString(4));
            download.setVediostatus(cursor.getInt(5));
            download.setUsername(cursor.getString(6));
            downloads.add(download);
        }
        cursor.close();
        db.close();
        return downloads;
    }

    //返回已完成
    public List<Download> listFinished() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only rows whose status is exactly 400.
        String sql = "select id,start,end ,time,filename,vediostatus,username from " + tableName + " where vediostatus=400";

        Cursor cursor = db.rawQuery(sql, null);
        List<Download> downloads = new ArrayList<>();
        while (cursor.moveToNext()) {
            Download download = new Download();
            download.setId(cursor.getString(0));
            download.setStart(cursor.getLong(1));
            download.setEnd(cursor.getLong(2));
            download.setTime(cursor.getLong(3));
            download.setFilename(cursor.getString(4));
            download.setVediostatus(cursor.getInt(5));
            download.setUsername(cursor.getString(6));
            downloads.add(download);
        }
        cursor.close();
        db.close();
        return downloads;
    }

    //删除下载记录
    public void deleteById(String id, OperationCallback callback) {
        SQLiteDatabase database = this.getWritableDatabase();
        String whereClause = "id=?";// 删除的条件
        String[] whereArgs = {id};// 删除的条件参数
        // Removes every row with this id; onSuccess runs whether or not any row matched.
        database.delete(tableName, whereClause, whereArgs);
        callback.onSuccess();
    }

    //修改下载信息
    public void updateDownload(Download download) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", download.getId());
        values.put("start", download.getStart());
        values.put("end", download.getEnd());
        values.put("time", download.getTime());
        values.put("filename", download.getFilename());
        values.put("vediostatus", download.getVediostatus());
        values.put("username", download.getUsername());
        // The id in the WHERE clause is the same value written to the id column, so this
        // overwrites all seven columns but can never move a record to another id.
        String whereClause = "id=?";// 修改的条件
        String[] whereArgs = {download.getId()};// 修改的条件参数
        database.update(tableName, values, whereClause, whereArgs);
        database.close();
    }

    //修改下载信息并回调
    public void updateDownloadAndNotify(Download download, OperationCallback callback) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", download.getId());
        values.put("start", download.getStart());
        values.put("end", download.getEnd());
        values.put("time", download.getTime());
        values.put("filename", download.getFilename());
        values.put("vediostatus", download.getVediostatus());
        values.put("username", download.getUsername());
        String whereClause = "id=?";// 修改的条件
        String[] whereArgs = {download.getId()};// 修改的条件参数
        database.update(tableName, values, whereClause, whereArgs);
        database.close();
        // Called once the update returns, whatever the number of rows matched, since update's row
        // count is not checked.
        callback.onSuccess();
    }

}
