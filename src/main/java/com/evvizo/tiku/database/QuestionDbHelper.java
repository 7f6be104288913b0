/*
 * Stores the questions of one question set in a SQLite table and reads them back as Question
 * objects. Writes use a compiled 18-column insert or a ContentValues update, and reads map cursor
 * columns back by position, so every select list, insert list and bind index must keep the same
 * column order. Every public method opens the database through getWritableDatabase. Most of them
 * close it before returning, so one helper can serve many calls in turn. Write results go to an
 * OperationCallback rather than a return value. Option columns a to h are left unset when an
 * option is null or empty, and readers skip NULL option columns.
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
import android.util.Log;

import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.model.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the sub-questions of one question set in one SQLite file and table, both named from the
 * set's name. Every query, insert and update builds its SQL from tableName, so it must be set
 * before the first database access.
 */
public class QuestionDbHelper extends SQLiteOpenHelper {
    /**
     * Passed by the set-name constructor. Raising it makes SQLiteOpenHelper call onUpgrade on
     * existing files, which drops the table and loses its rows.
     */
    private static final int DB_VERSION = 1;
    /**
     * Compiled again on each insertAll and insertOne call, against the database that call opened.
     */
    private SQLiteStatement insertStatement;//预编译SQLite
    /**
     * Only the set-name constructor assigns this. With the other two constructors it stays empty,
     * so the SQL built from it names no table.
     */
    private String tableName = "";

    /**
     * Opens the named file but leaves tableName empty.
     */
    public QuestionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Like the four-argument form, but the error handler is called when SQLite reports the file as
     * corrupt. tableName stays empty here too.
     */
    public QuestionDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * 创建一套试题的子题库
     *
     * @param context 上下文
     * @param setName 试题集名称
     */
    public QuestionDbHelper(Context context, String setName) {
        // onCreate only runs later, on first getWritableDatabase, so assigning tableName after
        // this call is still in time. For set name 42 the file is "42_next.db" and the table
        // "42_next", quoted, as a name starting with a digit is no plain SQLite identifier.
        this(context, setName + "_next.db", null, DB_VERSION);
        tableName = "\"" + setName + "_next\"";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.e("dddd", "dddd");
        // SQLiteOpenHelper calls this only when the file has no schema yet, so a change to the
        // column list reaches existing files only through a version bump.
        String sql = buildCreateTableSql(tableName);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // The table is rebuilt empty by onCreate, so rows stored under the old version are lost.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /**
     * 生产创建表的语句
     *
     * @return sql语句
     */
    private String buildCreateTableSql(String tableName) {
        // The user id goes into the SQL text within the quotes of tableName, not as a bound
        // argument. parentId is created here but never written or read by this class.
        return "create table " + tableName +
                "(identifier integer primary key autoincrement," +
                "id integer," +//试题id
                "subject varchar," +//题目内容
                "answer varchar," +//答案
                "analysis varchar," +//分析
                "type varchar," +//题目类型
                "content_type varchar," +//题目显示的形式
                "a varchar," +//选项A
                "b varchar," +//选项B
                "c varchar," +//选项C
                "d varchar," +//选项D
                "e varchar," +//选项E
                "f varchar," +//选项F
                "g varchar," +//选项G
                "h varchar," +//选项H
                "update_date integer," +//更新时间
                "frequency integer," +//出现次数
                "accuracy float," +//正确率
                "parentId integer)";//父id

    }

    /**
     * 插入所有数据
     */
    public void insertAll(List<Question> list, OperationCallback callback) {

        SQLiteDatabase db = getWritableDatabase();
        // parentId is not in the column list, so it stays NULL on every inserted row. identifier
        // is bound explicitly, so the row keeps the caller's key instead of an autoincrement
        // value, and a duplicate key makes executeInsert throw a constraint exception, which the
        // catch below handles as an SQLException.
        String sql = "insert into " + tableName + "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        insertStatement = db.compileStatement(sql);
        // One transaction covers the whole list. Either every question is stored, or
        // endTransaction without setTransactionSuccessful rolls all of them back.
        db.beginTransaction();
        try {
            // With an empty list nothing is inserted, the empty transaction commits, and onSuccess
            // is still called.
            for (Question question : list) {

                Log.e("question_id", String.valueOf(question.getId()));

                //清除上一条的绑定,未绑定的选项保持为空
                insertStatement.clearBindings();
                insertStatement.bindLong(1, question.getIdentifier());
                insertStatement.bindLong(2, question.getId());
                // Subject, answer, analysis, type and content_type must be non-null. bindString
                // rejects null with IllegalArgumentException, which the catch does not handle, so
                // finally rolls back and the exception reaches the caller with no callback.
                insertStatement.bindString(3, question.getSubject());
                insertStatement.bindString(4, question.getAnswer());
                insertStatement.bindString(5, question.getAnalysis());
                insertStatement.bindString(6, question.getType());
                insertStatement.bindString(7, question.getContent_type());
                //可选项,加上全是为"" 的过滤
                if (question.getA() != null && !question.getA().equals(""))
                    insertStatement.bindString(8, question.getA());
                if (question.getB() != null && !question.getB().equals(""))
                    insertStatement.bindString(9, question.getB());
                if (question.getC() != null && !question.getC().equals(""))
                    insertStatement.bindString(10, question.getC());
                if (question.getD() != null && !question.getD().equals(""))
                    insertStatement.bindString(11, question.getD());
                if (question.getE() != null && !question.getE().equals(""))
                    insertStatement.bindString(12, question.getE());
                if (question.getF() != null && !question.getF().equals(""))
                    insertStatement.bindString(13, question.getF());
                if (question.getG() != null && !question.getG().equals(""))
                    insertStatement.bindString(14, question.getG());
                if (question.getH() != null && !question.getH().equals(""))
                    insertStatement.bindString(15, question.getH());

                // Option indexes 8 to 15 that were skipped above stay NULL, because clearBindings
                // reset them for this row.
                insertStatement.bindLong(16, question.getUpdate_date());
                insertStatement.bindLong(17, question.getFrequency());
                insertStatement.bindDouble(18, question.getAccuracy());
                insertStatement.executeInsert();
            }
            // Reached only after every insert succeeded. Marking success is what makes
            // endTransaction commit instead of roll back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {

            // The caller gets onFailure instead of onSuccess; finally rolls the batch back.
            e.printStackTrace();
            callback.onFailure("数据库错误");
            return;
        } finally {
            // Runs on both paths. In the failure path onFailure has already run before this
            // cleanup, while onSuccess below runs after the database is closed.
            db.endTransaction();
            db.close();
        }
        callback.onSuccess();
    }

    /**
     * 添加一课数据
     */
    public void insertOne(Question question, OperationCallback callback) {

        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into " + tableName + "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // No clearBindings is needed here because the statement was just compiled, so unbound
        // option parameters are NULL.
        insertStatement = db.compileStatement(sql);
        db.beginTransaction();
        try {

            insertStatement.bindLong(1, question.getIdentifier());
            insertStatement.bindLong(2, question.getId());
            insertStatement.bindString(3, question.getSubject());
            insertStatement.bindString(4, question.getAnswer());
            insertStatement.bindString(5, question.getAnalysis());
            insertStatement.bindString(6, question.getType());
            insertStatement.bindString(7, question.getContent_type());
            //可选项,加上全是为"" 的过滤
            if (question.getA() != null && !question.getA().equals(""))
                insertStatement.bindString(8, question.getA());
            if (question.getB() != null && !question.getB().equals(""))
                insertStatement.bindString(9, question.getB());
            if (question.getC() != null && !question.getC().equals(""))
                insertStatement.bindString(10, question.getC());
            if (question.getD() != null && !question.getD().equals(""))
                insertStatement.bindString(11, question.getD());
            if (question.getE() != null && !question.getE().equals(""))
                insertStatement.bindString(12, question.getE());
            if (question.getF() != null && !question.getF().equals(""))
                insertStatement.bindString(13, question.getF());
            if (question.getG() != null && !question.getG().equals(""))
                insertStatement.bindString(14, question.getG());
            if (question.getH() != null && !question.getH().equals(""))
                insertStatement.bindString(15, question.getH());

            insertStatement.bindLong(16, question.getUpdate_date());
            insertStatement.bindLong(17, question.getFrequency());
            insertStatement.bindDouble(18, question.getAccuracy());
            insertStatement.executeInsert();
            // Without this call, endTransaction in finally would roll the single insert back.
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // On failure the caller gets onFailure only.
            callback.onFailure(String.valueOf(e));
            e.printStackTrace();
            return;
        } finally {
            // As in insertAll, the database is closed after onFailure has been called but before
            // onSuccess.
            db.endTransaction();
            db.close();
        }
        callback.onSuccess();
    }

    /**
     * 删除一课题目
     *
     * @param identifier 表示符
     */

    public void deleteByIdentifier(String identifier, OperationCallback callback) {

        SQLiteDatabase db = getWritableDatabase();
        String where = "identifier=?";
        String[] whereValues = {identifier};
        // The identifier text is bound, not spliced into the SQL. A bound value has no affinity,
        // so SQLite converts text such as "7" to the integer 7 when comparing it with the integer
        // key.
        db.delete(tableName, where, whereValues);
        // Called whatever the number of deleted rows, including zero when no row has that
        // identifier.
        callback.onSuccess();
    }

    /**
     * 更新一个数据
     */
    public void updateOne(Question question, OperationCallback callback) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", question.getId());
        values.put("subject", question.getSubject());
        values.put("answer", question.getAnswer());
        values.put("analysis", question.getAnalysis());
        values.put("type", question.getType());
        // Options that are null or empty are left out of values below. The update then keeps
        // whatever those columns held before instead of clearing them.
        values.put("content_type", question.getContent_type());
        //可选项,加上全是为"" 的过滤
        if (question.getA() != null && !question.getA().equals(""))
            values.put("a", question.getA());
        if (question.getB() != null && !question.getB().equals(""))
            values.put("b", question.getB());
        if (question.getC() != null && !question.getC().equals(""))
            values.put("c", question.getC());
        if (question.getD() != null && !question.getD().equals(""))
            values.put("d", question.getD());
        if (question.getE() != null && !question.getE().equals(""))
            values.put("e", question.getE());
        if (question.getF() != null && !question.getF().equals(""))
            values.put("f", question.getF());
        if (question.getG() != null && !question.getG().equals(""))
            values.put("g", question.getG());
        if (question.getH() != null && !question.getH().equals(""))
            values.put("h", question.getH());
        values.put("update_date", question.getUpdate_date());
        values.put("frequency", question.getFrequency());
        values.put("accuracy", question.getAccuracy());
        String where = "identifier=?";
        // identifier is only used to find the row and is not put into values, so the primary key
        // and parentId are left unchanged.
        String[] whereValues = {String.valueOf(question.getIdentifier())};
        db.update(tableName, values, where, whereValues);
        db.close();
        // Called regardless of the row count that update returns, so an identifier with no row
        // also reports success.
        callback.onSuccess();
    }

    /**
     * 根据id查询一个list
     *
     * @param id 题目id
     * @return 返回一个list列表
     */
    public List<Question> queryListById(long id) {

        List<Question> list = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // LIKE compares the id as text with a prefix pattern. For id 12 the pattern "12%" matches
        // ids 12, 120 and 1234 but not 312. Rows come back in identifier order.
        Cursor cursor = db.rawQuery("select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy from " + tableName + " where id like ? order by identifier", new String[]{id + "%"});
        while (cursor.moveToNext()) {
            // Cursor indexes 0 to 17 follow the select list. Option columns that are NULL are
            // skipped, so those options keep Question's own defaults.
            Question question = new Question();
            //基础项
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
            //可选项
            if (cursor.getString(7) != null)
                question.setA(cursor.getString(7));
            if (cursor.getString(8) != null)
                question.setB(cursor.getString(8));
            if (cursor.getString(9) != null)
                question.setC(cursor.getString(9));
            if (cursor.getString(10) != null)
                question.setD(cursor.getString(10));
            if (cursor.getString(11) != null)
                question.setE(cursor.getString(11));
            if (cursor.getString(12) != null)
                question.setF(cursor.getString(12));
            if (cursor.getString(13) != null)
                question.setG(cursor.getString(13));
            if (cursor.getString(14) != null)
                question.setH(cursor.getString(14));
            //可选项结束
            question.setUpdate_date(cursor.getLong(15));
            // accuracy is written with bindDouble but read back with getFloat, so it returns with
            // float precision.
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));
            list.add(question);
        }
        // The cursor is closed before the database that produced it.
        cursor.close();
        db.close();
        return list;
    }

    /**
     * 根据id查询一个item
     *
     * @param id 题目id
     * @return 返回当前question
     */
    public Question queryById(long id) {

        SQLiteDatabase db = getWritableDatabase();
        // Exact match on id, unlike the prefix match in queryListById.
        Cursor cursor = db.rawQuery("select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy from " + tableName + " where id=?", new String[]{String.valueOf(id)});
        // Stays null when no row has this id, so callers must handle a null result.
        Question question = null;
        // If several rows share the id, each one replaces the previous, so the row read last is
        // returned.
        while (cursor.moveToNext()) {

            question = new Question();
            //基础项
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
            //可选项
            if (cursor.getString(7) != null)
                question.setA(cursor.getString(7));
            if (cursor.getString(8) != null)
                question.setB(cursor.getString(8));
            if (cursor.getString(9) != null)
                question.setC(cursor.getString(9));
            if (cursor.getString(10) != null)
                question.setD(cursor.getString(10));
            if (cursor.getString(11) != null)
                question.setE(cursor.getString(11));
            if (cursor.getString(12) != null)
                question.setF(cursor.getString(12));
            if (cursor.getString(13) != null)
                question.setG(cursor.getString(13));
            if (cursor.getString(14) != null)
                question.setH(cursor.getString(14));
            //可选项结束
            question.setUpdate_date(cursor.getLong(15));
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));
        }
        cursor.close();
        db.close();
        return question;
    }
}
