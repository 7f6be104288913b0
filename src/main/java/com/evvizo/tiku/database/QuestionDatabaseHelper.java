/*
 * Stores quiz questions in an SQLite table and offers insert, update, delete, lookup and count
 * operations on it; the table and its database file share one name. Each public method gets the
 * connection through getWritableDatabase, which runs onCreate the first time the file is opened.
 * It then does its work, and most methods close the connection before returning. Results go out
 * through the callback interfaces, and some methods also return them. The statement field is
 * shared: each method that compiles SQL overwrites it, so it holds only the latest statement.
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

import com.evvizo.tiku.callback.CountCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.callback.QuestionListCallback;
import com.evvizo.tiku.model.Question;

import java.util.ArrayList;
import java.util.List;

public class QuestionDatabaseHelper extends SQLiteOpenHelper {
    //数据库版本
    private static final int DATABASE_VERSION = 1;
    /**
     * Recompiled by insertQuestions, insertQuestion and countIsed on every call. It is never
     * reused across calls, so it only keeps the most recent compiled statement alive.
     */
    private SQLiteStatement statement;
    /**
     * Used both as the SQL table name and, through the three-argument constructor, as the database
     * file name. Only that constructor sets it; the other two keep this initial value.
     */
    private String tableName = "";

    public QuestionDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public QuestionDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * A table name of "exam" gives a file named "exam.db" at DATABASE_VERSION, holding a table
     * also named exam.
     */
    public QuestionDatabaseHelper(Context context, String tableName) {
        this(context, tableName + ".db", null, DATABASE_VERSION);
        // This is assigned after this(...) has run, which is early enough because SQLiteOpenHelper
        // calls onCreate only when getWritableDatabase first opens the file. It does not call it
        // inside the constructor.
        this.tableName = tableName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建试题表
        db.execSQL(createTable(tableName));
    }

    /**
     * identifier is the integer primary key, and the inserts below always bind it explicitly, so
     * autoincrement only applies if a row is inserted without it. The option columns a to h stay
     * null for options a question lacks, ised marks a question as done (0 or 1), and parentabb
     * holds the value passed or carried as ParentAbb.
     */
    private String createTable(String tableName) {
        return "create table " + tableName +
                "(identifier integer primary key autoincrement," +
                "id integer," +
                "subject varchar," +
                "answer varchar," +
                "analysis varchar," +
                "type varchar," +
                "content_type varchar," +
                "a varchar," +
                "b varchar," +
                "c varchar," +
                "d varchar," +
                "e varchar," +
                "f varchar," +
                "g varchar," +
                "h varchar," +
                "update_date integer," +
                "frequency integer," +
                "accuracy float," +
                "ised integer," +
                "parentabb varchar)";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops the whole table, so every stored question, including its ised flag, is
        // lost and a fresh empty table is created.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    /*添加数据*/
    public void insertQuestions(List<Question> questions, OperationCallback operationCallback) {
        SQLiteDatabase db = getWritableDatabase();
        // Column order here fixes the bind indexes below: 1 is identifier, 8 to 15 are options a
        // to h, 19 is ised and 20 is parentabb. If the columns are reordered, the indexes must
        // change with them.
        statement = db.compileStatement("insert into " + tableName +
                "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy,ised,parentabb) values (" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // One transaction for the batch: either every question is inserted or, on an SQLException
        // or a null text field, none are, and onFailure is called instead of onSuccess.
        db.beginTransaction();
        try {
            for (Question question : questions) {
                Log.e("sss", (String.valueOf(question.getIdentifier())));
                // 清除上一条试题的绑定值，未绑定的选项列写入 null
                statement.clearBindings();
                statement.bindLong(1, question.getIdentifier());
                statement.bindLong(2, question.getId());
                statement.bindString(3, question.getSubject());
                statement.bindString(4, question.getAnswer());
                statement.bindString(5, question.getAnalysis());
                statement.bindString(6, question.getType());
                statement.bindString(7, question.getContent_type());
                // Empty or null options are left unbound, which after clearBindings stores SQL
                // null, so a question with only A to D keeps columns e to h null.
                if (question.getA() != null && !question.getA().equals(""))
                    statement.bindString(8, question.getA());
                if (question.getB() != null && !question.getB().equals(""))
                    statement.bindString(9, question.getB());
                if (question.getC() != null && !question.getC().equals(""))
                    statement.bindString(10, question.getC());
                if (question.getD() != null && !question.getD().equals(""))
                    statement.bindString(11, question.getD());
                if (question.getE() != null && !question.getE().equals(""))
                    statement.bindString(12, question.getE());
                if (question.getF() != null && !question.getF().equals(""))
                    statement.bindString(13, question.getF());
                if (question.getG() != null && !question.getG().equals(""))
                    statement.bindString(14, question.getG());
                if (question.getH() != null && !question.getH().equals(""))
                    statement.bindString(15, question.getH());
                statement.bindLong(16, question.getUpdate_date());
                statement.bindLong(17, question.getFrequency());
                statement.bindDouble(18, question.getAccuracy());
                // Every newly inserted question starts with ised = 0, whatever the Question object
                // holds.
                statement.bindLong(19, 0);
                statement.bindString(20, question.getParentAbb());
                // A duplicate identifier fails the primary key and throws an SQLException
                // subclass, which lands in the catch and rolls back the whole batch.
                statement.executeInsert();
            }
            // The success mark must come before endTransaction or the inserts are rolled back. The
            // callback runs only after the connection is closed.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            operationCallback.onSuccess();
        } catch (SQLException | IllegalArgumentException e) {
            e.printStackTrace();
            // endTransaction without setTransactionSuccessful rolls back every row inserted so far
            // in this batch, not just the failing one.
            db.endTransaction();
            db.close();
            operationCallback.onFailure("数据库错误");
        }
    }

    /*添加单条数据*/
    public void insertQuestion(Question question, String parentAbb) {
        // Unlike insertQuestions, parentabb comes from the parentAbb argument rather than from the
        // question object.
        SQLiteDatabase db = getWritableDatabase();
        statement = db.compileStatement("insert into " + tableName +
                "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy,ised,parentabb) values(" +
                "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        db.beginTransaction();
        // Only SQLException is caught. A null in a required text field makes bindString throw
        // IllegalArgumentException, which propagates to the caller after finally has rolled back
        // and closed. Nothing tells the caller whether the insert succeeded.
        try {
            statement.bindLong(1, question.getIdentifier());
            statement.bindLong(2, question.getId());
            statement.bindString(3, question.getSubject());
            statement.bindString(4, question.getAnswer());
            statement.bindString(5, question.getAnalysis());
            statement.bindString(6, question.getType());
            statement.bindString(7, question.getContent_type());

            if (question.getA() != null && !question.getA().equals(""))
                statement.bindString(8, question.getA());
            if (question.getB() != null && !question.getB().equals(""))
                statement.bindString(9, question.getB());
            if (question.getC() != null && !question.getC().equals(""))
                statement.bindString(10, question.getC());
            if (question.getD() != null && !question.getD().equals(""))
                statement.bindString(11, question.getD());
            if (question.getE() != null && !question.getE().equals(""))
                statement.bindString(12, question.getE());
            if (question.getF() != null && !question.getF().equals(""))
                statement.bindString(13, question.getF());
            if (question.getG() != null && !question.getG().equals(""))
                statement.bindString(14, question.getG());
            if (question.getH() != null && !question.getH().equals(""))
                statement.bindString(15, question.getH());
            statement.bindLong(16, question.getUpdate_date());
            statement.bindLong(17, question.getFrequency());
            statement.bindDouble(18, question.getAccuracy());
            statement.bindLong(19, 0);
            statement.bindString(20, parentAbb);

            statement.executeInsert();
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /*删除数据*/
    public void deleteQuestion(String identifier, OperationCallback operationCallback) {
        // onSuccess is called whether or not any row matched, so an unknown identifier still
        // reports success. The connection is left open here.
        SQLiteDatabase db = getWritableDatabase();
        String[] arg = {identifier};
        db.delete(tableName, "identifier=?", arg);
        operationCallback.onSuccess();
    }

    /*删除数据*/
    public void deleteById(String identifier) {
        SQLiteDatabase db = getWritableDatabase();
        String[] arg = {identifier};
        db.delete(tableName, "identifier=?", arg);
    }

    /*更新数据*/
    public void updateQuestion(Question question, OperationCallback operationCallback) {
        // Only the columns put below are changed. identifier selects the row, and ised and
        // parentabb keep their stored values.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("id", question.getId());
        values.put("subject", question.getSubject());
        values.put("answer", question.getAnswer());
        values.put("analysis", question.getAnalysis());
        values.put("type", question.getType());
        values.put("content_type", question.getContent_type());

        // Because empty options are skipped rather than written as null, clearing an option does
        // not remove it. If a row has e = "x" and the updated question has an empty E, the row
        // still reads back e = "x".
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
        String[] args = {String.valueOf(question.getIdentifier())};
        // If no row has this identifier nothing is written, yet onSuccess is still called below.
        db.update(tableName, values, "identifier=?", args);
        db.close();
        operationCallback.onSuccess();
    }

    public void markIsed(String identifier) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The string "1" goes into an integer column, so SQLite stores it as the integer 1, which
        // is what countIsed's "ised = 1" matches.
        values.put("ised", "1");
        String[] args = {identifier};
        db.update(tableName, values, "identifier=?", args);
        db.close();
    }

    public long countIsed(CountCallback countCallback) {
        SQLiteDatabase db = getWritableDatabase();
        // count(*) yields exactly one row and one column, which simpleQueryForLong requires. The
        // count goes to the callback and is also returned.
        statement = db.compileStatement("select count(*) from " + tableName + " where ised = 1");
        long count = statement.simpleQueryForLong();
        db.close();
        countCallback.onCount(count);
        return count;
    }

    /*启用游标遍历数据*/
    public Question getQuestion(long identifier) {
        // ised and parentabb are not selected, so the returned question never carries them.
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy from " + tableName + " where identifier=?", new String[]{String.valueOf(identifier)});
        Question question = new Question();
        // identifier is the primary key, so this loop runs at most once. With no match the method
        // returns a new, unfilled Question rather than null, and callers cannot tell a miss from a
        // stored row except by its fields.
        while (cursor.moveToNext()) {
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
            // Options are set only when the column is non-null, so absent options keep whatever
            // default Question gives them instead of being set to null.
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
            question.setUpdate_date(cursor.getLong(15));
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));
        }
        cursor.close();
        db.close();
        return question;
    }

    public List<Question> getAllQuestions(QuestionListCallback callback) {
        SQLiteDatabase db = getWritableDatabase();
        // Rows come back sorted by identifier ascending. Unlike getQuestion, parentabb is read
        // (index 18), but ised is not.
        Cursor cursor = db.rawQuery("select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy,parentabb from " + tableName + " order by identifier", null);
        List<Question> questionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            Question question = new Question();
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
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
            question.setUpdate_date(cursor.getLong(15));
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));
            question.setParentAbb(cursor.getString(18));
            questionList.add(question);
        }
        cursor.close();
        db.close();
        // Exactly one of the two callbacks is invoked, onLoaded with the list or onEmpty when the
        // table has no rows. The same list is then returned, empty in the onEmpty case.
        if (questionList.size() > 0) {
            Log.e("questionMap.size", String.valueOf(questionList.size()));
            callback.onLoaded(questionList);
        } else {
            Log.e("questionMapnodata", String.valueOf(questionList.size()));
            callback.onEmpty();
        }
        return questionList;
    }
}
