/*
 * Stores a catalogue of Directory rows in one SQLite table whose database file is named after that
 * table, and keeps two per-row counters, num and ised, beside the catalogue fields. New rows go
 * through a compiled insert statement held in insertStatement, with num and ised set to 0; the
 * update methods later change those counters by identifier or by abbreviate. syncDirectories
 * applies a batch of removes, updates and inserts in one transaction, either at once or after a
 * confirmation dialog, depending on the shared flag Constant.isUpdate, which it also sets. The
 * read methods rebuild Directory objects from cursor rows, and the two sum methods fold num,
 * subdirlen and ised into totals passed to a ProgressCallback.
 */
package com.evvizo.tiku.database;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.evvizo.tiku.callback.CountCallback;
import com.evvizo.tiku.callback.DirectoryListCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.callback.ProgressCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.until.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance is bound to one table name, and that same name plus .db selects the database file,
 * so instances built with different names never share data.
 */
public class DirectoryDbHelper extends SQLiteOpenHelper {
    /**
     * Passed as the schema version; because onUpgrade drops the table, raising it discards every
     * stored row.
     */
    private static final int DB_VERSION = 1;
    /**
     * Set only by the two-argument constructor; the other constructors leave it empty, and it is
     * concatenated directly into every SQL string below.
     */
    private String tableName = "";
    /**
     * Recompiled by each insert path on each call, so it refers to the statement compiled against
     * the most recently opened database.
     */
    private SQLiteStatement insertStatement;
    /**
     * Created in syncDirectories just before it is shown, and read back by both button listeners
     * to dismiss it.
     */
    private Dialog updateDialog;  //更新对话框

    public DirectoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DirectoryDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * tableName is assigned after this(...) returns, but onCreate runs only when the database is
     * first opened by getWritableDatabase, so the field is set by then.
     */
    public DirectoryDbHelper(Context context, String tableName) {
        this(context, tableName + ".db", null, DB_VERSION);
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = createTableSql();
        sqLiteDatabase.execSQL(sql);
    }

    private String createTableSql() {
        // identifier is an autoincrement key, yet every insert here binds it explicitly, so
        // identifiers come from the Directory objects. id and update_date are integer columns
        // while the model holds them as strings, and subdirlen is text that the sum methods parse
        // as a number.
        return "create table " + tableName + "(identifier integer primary key autoincrement,id integer,abbreviate varchar,name varchar,subdirlen varchar,update_date integer,num integer,ised integer)";
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Dropping and then recreating means an upgrade loses all rows instead of migrating them.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(sqLiteDatabase);
    }

    //写入多条
    public void insertDirectories(List<Directory> directories, OperationCallback callback) {
        SQLiteDatabase db = this.getWritableDatabase();
        String insertSQL = "insert into %s(identifier,id,abbreviate,name,subdirlen,update_date,num,ised) values(?,?,?,?,?,?,?,?)";
        // Compiled once and rebound for each directory; leftover bindings never leak between rows
        // because all eight parameters are set every time.
        insertStatement = db.compileStatement(String.format(insertSQL, tableName));  //预编译sql语句
        // All rows go in one transaction: if any executeInsert throws SQLException, such as a
        // duplicate identifier breaking the primary key, endTransaction without
        // setTransactionSuccessful rolls back every row already inserted. An empty list writes
        // nothing and still reports success.
        db.beginTransaction();
        try {
            for (Directory directory : directories) {
                insertStatement.bindLong(1, directory.getIdentifier());
                // Long.parseLong throws NumberFormatException for a non-numeric id or update_date,
                // and only SQLException is caught below.
                insertStatement.bindLong(2, Long.parseLong(directory.getId()));
                insertStatement.bindString(3, directory.getAbbreviate());
                insertStatement.bindString(4, directory.getName());
                insertStatement.bindString(5, directory.getSubdirlen());
                insertStatement.bindLong(6, Long.parseLong(directory.getUpdate_date()));
                // num and ised start at 0 for new rows in every insert path; updateNum, updateIsed
                // and updateIsedAndNum change them later.
                insertStatement.bindLong(7, 0);
                insertStatement.bindLong(8, 0);
                insertStatement.executeInsert();
            }
            // Success has to be marked before endTransaction, otherwise the inserted rows are
            // rolled back on commit.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            callback.onSuccess();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            db.endTransaction();
            db.close();
            callback.onFailure("数据库错误");
        }
    }

    //写入一个
    public void insertDirectory(Directory directory, OperationCallback callback) {
        // Same statement, bindings and transaction handling as insertDirectories, for a single
        // row; a primary-key clash on identifier is reported through onFailure and nothing is
        // written.
        SQLiteDatabase db = this.getWritableDatabase();
        String insertSQL = "insert into %s(identifier,id,abbreviate,name,subdirlen,update_date,num,ised) values(?,?,?,?,?,?,?,?)";
        insertStatement = db.compileStatement(String.format(insertSQL, tableName));  //预编译sql语句
        db.beginTransaction();
        try {
            insertStatement.bindLong(1, directory.getIdentifier());
            insertStatement.bindLong(2, Long.parseLong(directory.getId()));
            insertStatement.bindString(3, directory.getAbbreviate());
            insertStatement.bindString(4, directory.getName());
            insertStatement.bindString(5, directory.getSubdirlen());
            insertStatement.bindLong(6, Long.parseLong(directory.getUpdate_date()));
            insertStatement.bindLong(7, 0);
            insertStatement.bindLong(8, 0);
            insertStatement.executeInsert();
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            callback.onSuccess();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            db.endTransaction();
            db.close();
            callback.onFailure("数据库错误");
        }
    }

    //删除目录
    public void deleteByIdentifier(String identifier, OperationCallback callback) {
        SQLiteDatabase database = this.getWritableDatabase();
        String whereClause = "identifier=?";// 删除的条件
        String[] whereArgs = {identifier};// 删除的条件参数
        // identifier arrives as a string and is compared with the integer column through a bound
        // argument; when no row matches, nothing is deleted and onSuccess still runs.
        database.delete(tableName, whereClause, whereArgs);
        callback.onSuccess();
    }

    //修改ised
    public void updateIsed(String identifier, long ised) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ised", ised);
        String whereClause = "identifier=?";// 修改的条件
        String[] whereArgs = {identifier};// 修改的条件参数
        // Only ised changes; an identifier with no row updates zero rows without any signal to the
        // caller.
        database.update(tableName, values, whereClause, whereArgs);
        database.close();
    }

    //修改num和ised
    public void updateIsedAndNum(String abbreviate, long ised, long num) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ised", ised);
        values.put("num", num);
        // Matched by abbreviate rather than identifier, so every row sharing that abbreviate gets
        // the same ised and num.
        String whereClause = "abbreviate=?";// 修改的条件
        String[] whereArgs = {abbreviate};// 修改的条件参数
        database.update(tableName, values, whereClause, whereArgs);
        database.close();
    }

    //查询ised
    public long queryIsed(String abbreviate, CountCallback countCallback) {
        SQLiteDatabase database = this.getWritableDatabase();
        // num is selected but only column 0, ised, is read. When several rows share the abbreviate
        // the last one returned wins; with no match ised stays 0, and that value is both passed to
        // onCount and returned.
        String sql = "select ised,num from " + tableName + " where abbreviate = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{abbreviate});
        long ised = 0;
        while (cursor.moveToNext()) {
            ised = cursor.getLong(0); //获取查询结果
        }
        cursor.close();
        database.close();
        countCallback.onCount(ised);
        return ised;
    }

    //修改num
    public void updateNum(String identifier, long num) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("num", num);
        String whereClause = "identifier=?";// 修改的条件
        String[] whereArgs = {identifier};// 修改的条件参数
        database.update(tableName, values, whereClause, whereArgs);
        database.close();
    }


    //进行更新并提示用户是否进行更新
    public void syncDirectories(final Context context, final List<Directory> removes, final List<Directory> updates, final List<Directory> inserts, final OperationCallback callback) {
        // Constant.isUpdate is shared state: 1 applies changes at once without asking, -1 asks
        // through a dialog when any list is non-empty, and any other value, including 0 after a
        // cancel, skips the work and reports success. Confirming in the dialog sets it to 1, so
        // later calls apply updates without asking again.
        if (Constant.isUpdate == 1) {     //进行更新并返回不提示成功
            SQLiteDatabase db = this.getWritableDatabase();
            // Removes, updates and inserts run in that order inside one transaction, so an
            // SQLException in any step rolls back the table changes made by all three.
            db.beginTransaction();
            try {
                if (removes.size() > 0) {
                    Log.e("removes", String.valueOf(removes.size()));
                    for (Directory directory : removes) {
                        String whereClause = "identifier=?";
                        String[] whereArgs = {String.valueOf(directory.getIdentifier())};
                        db.delete(tableName, whereClause, whereArgs);
                        try {
                            Log.e("删除table", "-----");
                            // Deleting the per-directory database file is outside the transaction,
                            // so a file removed here stays removed even if the table changes are
                            // later rolled back. An exception here shows a toast and the loop goes
                            // on.
                            context.deleteDatabase(TikuUtil.getDbName(directory.getAbbreviate()));
                        } catch (Exception e) {
                            ToastUtil.showToast(context, "数据表不存在");
                            Log.e("删除table", "失败");
                        }
                    }
                }
                if (updates.size() > 0) {
                    Log.e("updates", String.valueOf(updates.size()));
                    // One ContentValues is reused across rows; this works because all five keys
                    // are overwritten for each directory. identifier, num and ised are not
                    // written, so the progress counters survive an update.
                    ContentValues values = new ContentValues();
                    for (Directory directory : updates) {
                        values.put("id", directory.getId());
                        values.put("abbreviate", directory.getAbbreviate());
                        values.put("name", directory.getName());
                        values.put("subdirlen", directory.getSubdirlen());
                        values.put("update_date", directory.getUpdate_date());
                        String whereClause = "identifier=?";// 修改的条件
                        String[] whereArgs = {String.valueOf(directory.getIdentifier())};// 修改的条件参数
                        db.update(tableName, values, whereClause, whereArgs);
                    }
                }
                if (inserts.size() > 0) {
                    Log.e("inserts", String.valueOf(inserts.size()));
                    String insertSQL = "insert into %s(identifier,id,abbreviate,name,subdirlen,update_date,num,ised) values(?,?,?,?,?,?,?,?)";
                    // Inserted rows get num and ised of 0, exactly as in insertDirectories.
                    insertStatement = db.compileStatement(String.format(insertSQL, tableName));  //预编译sql语句
                    for (Directory directory : inserts) {
                        insertStatement.bindLong(1, directory.getIdentifier());
                        insertStatement.bindLong(2, Long.parseLong(directory.getId()));
                        insertStatement.bindString(3, directory.getAbbreviate());
                        insertStatement.bindString(4, directory.getName());
                        insertStatement.bindString(5, directory.getSubdirlen());
                        insertStatement.bindLong(6, Long.parseLong(directory.getUpdate_date()));
                        insertStatement.bindLong(7, 0);
                        insertStatement.bindLong(8, 0);
                        insertStatement.executeInsert();
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                Log.e("ok", "ok");
                callback.onSuccess();
            } catch (SQLException sqlException) {
                Log.e("error", "error");
                sqlException.printStackTrace();
                db.endTransaction();
                db.close();
                callback.onFailure("数据库错误");
            }

        } else if ((removes.size() > 0 || updates.size() > 0 || inserts.size() > 0) && Constant.isUpdate == -1) {  //询问用户是否更新
            //创建对话框询问用户是否更新
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("更新题库");
            builder.setMessage("题库有更新，需要更新吗");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Runs when the user confirms: the dialog is dismissed and isUpdate set to 1
                    // before the same remove, update, insert sequence as the direct branch runs in
                    // one transaction.
                    updateDialog.dismiss();
                    Constant.isUpdate = 1;
                    Log.e("isUpdate", "isUpdate");
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    try {
                        if (removes.size() > 0) {
                            Log.e("removes", String.valueOf(removes.size()));
                            for (Directory directory : removes) {
                                String whereClause = "identifier=?";
                                String[] whereArgs = {String.valueOf(directory.getIdentifier())};
                                db.delete(tableName, whereClause, whereArgs);
                                Log.e("删除table", "-----");
                                try {
                                    context.deleteDatabase(TikuUtil.getDbName(directory.getAbbreviate()));
                                } catch (Exception e) {
                                    ToastUtil.showToast(context, "数据表不存在");
                                    Log.e("删除table", "失败");
                                }
                            }
                        }
                        if (updates.size() > 0) {
                            Log.e("updates", String.valueOf(updates.size()));
                            ContentValues values;
                            for (Directory directory : updates) {
                                values = new ContentValues();
                                values.put("id", directory.getId());
                                values.put("abbreviate", directory.getAbbreviate());
                                values.put("name", directory.getName());
                                values.put("subdirlen", directory.getSubdirlen());
                                values.put("update_date", directory.getUpdate_date());
                                String whereClause = "identifier=?";// 修改的条件
                                String[] whereArgs = {String.valueOf(directory.getIdentifier())};// 修改的条件参数
                                db.update(tableName, values, whereClause, whereArgs);
                            }
                        }
                        if (inserts.size() > 0) {
                            String insertSQL = "insert into %s(identifier,id,abbreviate,name,subdirlen,update_date,num,ised) values(?,?,?,?,?,?,?,?)";
                            insertStatement = db.compileStatement(String.format(insertSQL, tableName));  //预编译sql语句
                            for (Directory directory : inserts) {
                                insertStatement.bindLong(1, directory.getIdentifier());
                                insertStatement.bindLong(2, Long.parseLong(directory.getId()));
                                insertStatement.bindString(3, directory.getAbbreviate());
                                insertStatement.bindString(4, directory.getName());
                                insertStatement.bindString(5, directory.getSubdirlen());
                                insertStatement.bindLong(6, Long.parseLong(directory.getUpdate_date()));
                                insertStatement.bindLong(7, 0);
                                insertStatement.bindLong(8, 0);
                                insertStatement.executeInsert();
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.close();
                        Log.e("ok", "ok");
                        callback.onSuccess();
                    } catch (SQLException sqlException) {
                        Log.e("error", "error");
                        sqlException.printStackTrace();
                        db.endTransaction();
                        db.close();
                        callback.onFailure("数据库错误");
                    }
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    updateDialog.dismiss();
                    // isUpdate becomes 0, so later calls take the final branch and report success
                    // without asking or applying anything.
                    Constant.isUpdate = 0;
                    callback.onFailure("用户取消更新");
                }
            });

            updateDialog = builder.create();
            // The back key can cancel the dialog but a touch outside cannot; cancelling with back
            // runs neither button listener, so the callback is not called and isUpdate stays -1.
            updateDialog.setCancelable(true);
            updateDialog.setCanceledOnTouchOutside(false);
            updateDialog.show();

        } else {         //不进行更新返回成功，但不提示
            // Also reached when isUpdate is -1 but all three lists are empty.
            callback.onSuccess();
        }
    }


    /**
     * Returns an unfilled Directory when no row has this id, never null; if several rows share the
     * id, the last row read overwrites the earlier ones. num and ised are not selected, so they
     * keep the model's defaults.
     */
    public Directory findById(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select identifier,id,abbreviate,name,subdirlen,update_date from " + tableName + " where id=?";

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
        Directory directory = new Directory();
        while (cursor.moveToNext()) {
            directory.setIdentifier(cursor.getLong(0));
            directory.setId(String.valueOf(cursor.getLong(1)));
            directory.setAbbreviate(cursor.getString(2));
            directory.setName(cursor.getString(3));
            directory.setSubdirlen(cursor.getString(4));
            directory.setUpdate_date(String.valueOf(cursor.getLong(5)));
        }
        cursor.close();
        db.close();
        return directory;
    }

    //返回所有
    public List<Directory> listAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorted by ascending identifier, and, unlike findById, includes num and ised.
        String sql = "select identifier,id,abbreviate,name,subdirlen,update_date,num,ised from " + tableName + " order by identifier";

        Cursor cursor = db.rawQuery(sql, null);
        List<Directory> directories = new ArrayList<>();
        while (cursor.moveToNext()) {
            Directory directory = new Directory();
            directory.setIdentifier(cursor.getLong(0));
            directory.setId(String.valueOf(cursor.getLong(1)));
            directory.setAbbreviate(cursor.getString(2));
            directory.setName(cursor.getString(3));
            directory.setSubdirlen(cursor.getString(4));
            directory.setUpdate_date(String.valueOf(cursor.getLong(5)));
            directory.setNum(cursor.getLong(6));
            directory.setIsed(cursor.getLong(7));
            directories.add(directory);
        }
        cursor.close();
        db.close();
        return directories;
    }

    //按首字段查找总数num
    public void sumProgressByAbbreviate(String abbreviate, ProgressCallback progressCallback) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A LIKE prefix match, so "ab" also matches "abc..." rows. The database is left open
        // here.
        String sql = "select num,subdirlen,ised from " + tableName + " where abbreviate like ?";

        Cursor cursor = db.rawQuery(sql, new String[]{abbreviate + "%"});
        long num = 0;
        long ised = 0;
        while (cursor.moveToNext()) {
            // For each row, a num of 0 falls back to subdirlen parsed as a number, otherwise num
            // is used, and ised values are summed. Example: rows (num 0, subdirlen "15", ised 3)
            // and (num 8, subdirlen "20", ised 2) give num 15 + 8 = 23 and ised 5, so
            // onProgress(5, 23). No matching rows give onProgress(0, 0); a non-numeric subdirlen
            // makes parseLong throw.
            if (cursor.getLong(0) == 0) {
                num = num + Long.parseLong(cursor.getString(1));
            } else {
                num = num + cursor.getLong(0);
            }
            ised = ised + cursor.getLong(2);
        }
        cursor.close();
        progressCallback.onProgress(ised, num);
    }

    //遍历总数num
    public void sumProgress(ProgressCallback progressCallback) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Same folding as sumProgressByAbbreviate, but over every row of the table; an empty table
        // gives onProgress(0, 0).
        String sql = "select num,subdirlen,ised from " + tableName;

        Cursor cursor = db.rawQuery(sql, null);
        long num = 0;
        long ised = 0;
        while (cursor.moveToNext()) {
            if (cursor.getLong(0) == 0) {
                num = num + Long.parseLong(cursor.getString(1));
            } else {
                num = num + cursor.getLong(0);
            }
            ised = ised + cursor.getLong(2);
        }
        cursor.close();
        progressCallback.onProgress(ised, num);
    }

    //返回子目录
    public List<Directory> listChildren(long parentId, final DirectoryListCallback callback) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "select identifier,id,abbreviate,name,subdirlen,update_date,num,ised from " + tableName + " where id like ? order by identifier";
        // id is an integer column but LIKE compares its text form, so parentId 12 matches ids 12,
        // 120 and 1234, including the parent itself if it is stored here.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(parentId) + "%"});
        List<Directory> directories = new ArrayList<>();
        while (cursor.moveToNext()) {
            Directory directory = new Directory();
            directory.setIdentifier(cursor.getLong(0));
            directory.setId(String.valueOf(cursor.getLong(1)));
            directory.setAbbreviate(cursor.getString(2));
            directory.setName(cursor.getString(3));
            directory.setSubdirlen(cursor.getString(4));
            directory.setUpdate_date(String.valueOf(cursor.getLong(5)));
            directory.setNum(cursor.getLong(6));
            directory.setIsed(cursor.getLong(7));
            directories.add(directory);
        }
        cursor.close();
        db.close();

        // The callback receives the same list that is returned; onEmpty replaces onChildren when
        // no id matches.
        if (directories.size() > 0) {
            Log.e("size>0", "存在子目录");
            callback.onChildren(directories);
        } else {
            Log.e("size=0", "不存在子目录");
            callback.onEmpty();
        }

        return directories;
    }

}
