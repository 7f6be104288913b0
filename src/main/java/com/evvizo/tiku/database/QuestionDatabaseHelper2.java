/*
 * Stores quiz questions in one SQLite table, kept in a database file named after that table, and
 * reads them back either one at a time by identifier or all at once sorted into per-type lists.
 * The two-argument constructor sets the quoted table name that every later statement splices into
 * its SQL, including onCreate and onUpgrade. Writes report through an OperationCallback, while
 * reads use return values or a group callback. Most methods get the writable database and close it
 * before returning, so a later call reopens it. Inserts set the ised flag to 0, markAsIsed raises
 * it to 1, and countIsedQuestions counts the raised rows.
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
import com.evvizo.tiku.callback.QuestionGroupCallback;
import com.evvizo.tiku.model.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps question rows in one table whose database file is named after that table. Every statement
 * concatenates tableName into its SQL, quoted, so a name starting with a digit works too.
 */
public class QuestionDatabaseHelper2 extends SQLiteOpenHelper {
    /**
     * Only the two-argument constructor sets this, wrapping the name in double quotes; helpers
     * built through the other constructors keep the empty default and splice that into their SQL.
     */
    private String tableName ="";
    private static final int DB_VERSION = 1;
    /**
     * Shared slot for the most recent compiled statement; insertQuestions, insertQuestion and
     * countIsedQuestions each overwrite it with a new compile before using it.
     */
    private SQLiteStatement statement;
    public QuestionDatabaseHelper2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    public QuestionDatabaseHelper2(Context context,String tableName) {
        // The file name and the table name come from the same argument: "exam1" gives the file
        // exam1.db holding the table "exam1".
        this(context, tableName + ".db", null, DB_VERSION);
        this.tableName = "\"" + tableName + "\"";
    }

    public QuestionDatabaseHelper2(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the field rather than a parameter, so the table created is the one named when this
        // helper was constructed; SQLiteOpenHelper calls this when it first opens a database file
        // that has no schema version yet.
        String sql = buildCreateTableSql(tableName);
        db.execSQL(sql);
    }
    /**
     * 建表SQL语句
     */
    private String buildCreateTableSql(String name) {
        // identifier is an autoincrement primary key, but the insert methods supply it themselves,
        // so callers own the key values; ised is the 0/1 used flag and accuracy holds a
        // floating-point ratio.
        return "create table "+name+"(identifier integer primary key autoincrement,"
                + "id integer,"
                +"subject varchar,"
                +"answer varchar,"
                +"analysis varchar,"
                +"type varchar,"
                +"content_type varchar,"
                +"a varchar,"
                +"b varchar,"
                +"c varchar,"
                +"d varchar,"
                +"e varchar,"
                +"f varchar,"
                +"g varchar,"
                +"h varchar,"
                +"update_date integer,"
                +"frequency integer,"
                +"accuracy float,"
                +"ised integer)";
    }
    /**
     * 升级数据库
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored question, because the table is dropped and rebuilt
        // empty rather than migrated.
        String sql = "DROP TABLE IF EXISTS " + tableName;
        db.execSQL(sql);
        // create new table
        onCreate(db);
    }
    /**
     * 批量插入试题
     */
    public void insertQuestions(List<Question> questions, OperationCallback callback) {
        // All rows go through one compiled statement inside a single transaction, which is far
        // cheaper than one implicit transaction per row.
        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into " + tableName + "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy,ised)" +
                " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            for (Question question : questions) {
                // Logs each identifier at error level under the tag "sss" before it is bound.
                Log.e("sss",String.valueOf(question.getIdentifier()));
                // unbound option columns must be NULL, not the previous row's values
                statement.clearBindings();
                // Supplying identifier overrides autoincrement; a duplicate raises
                // SQLiteConstraintException, which is an SQLException and lands in the catch
                // below.
                statement.bindLong(1,question.getIdentifier());
                statement.bindLong(2, question.getId());
                // bindString rejects null, so subject, answer, analysis, type and content_type
                // must be non-null for every question.
                statement.bindString(3, question.getSubject());
                statement.bindString(4, question.getAnswer());
                statement.bindString(5, question.getAnalysis());
                statement.bindString(6, question.getType());
                statement.bindString(7, question.getContent_type());

                // Null or empty options are left unbound and stored as SQL NULL, so a two-option
                // question stores NULL in c through h.
                if (question.getA()!=null && !question.getA().equals("")) {
                    statement.bindString(8, question.getA());
                }
                if (question.getB()!=null && !question.getB().equals("")) {
                    statement.bindString(9, question.getB());
                }
                if (question.getC()!=null && !question.getC().equals("")) {
                    statement.bindString(10, question.getC());
                }
                if (question.getD()!=null && !question.getD().equals("")) {
                    statement.bindString(11, question.getD());
                }
                if (question.getE()!=null && !question.getE().equals("")) {
                    statement.bindString(12, question.getE());
                }
                if (question.getF()!=null && !question.getF().equals("")) {
                    statement.bindString(13, question.getF());
                }
                if (question.getG()!=null && !question.getG().equals("")) {
                    statement.bindString(14, question.getG());
                }
                if (question.getH()!=null && !question.getH().equals("")) {
                    statement.bindString(15, question.getH());
                }
                statement.bindLong(16,question.getUpdate_date());
                statement.bindLong(17,question.getFrequency());
                statement.bindDouble(18,question.getAccuracy());
                // Every inserted row starts with ised = 0; only markAsIsed sets it to 1.
                statement.bindLong(19,0);
                statement.executeInsert();
            }
            // Commit is only marked after the last row, so a failure on any row rolls back the
            // whole batch, including rows inserted before it. An empty list commits nothing and
            // still reports success.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            callback.onSuccess();
        } catch (SQLException e) {
            e.printStackTrace();
            // endTransaction without setTransactionSuccessful rolls the transaction back.
            db.endTransaction();
            db.close();
            callback.onFailure("数据库错误");
        }
    }

    /**
     * 插入试题
     */
    public void insertQuestion(Question question, OperationCallback callback) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "insert into " + tableName + "(identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy,ised) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // A freshly compiled statement has no bindings, so options skipped below are NULL without
        // a clearBindings call.
        statement = db.compileStatement(sql);
        db.beginTransaction();
        try {
            // Same column order and binding rules as the batch insert, but for one question in its
            // own transaction.
            statement.bindLong(1, question.getIdentifier());
            statement.bindLong(2, question.getId());
            statement.bindString(3, question.getSubject());
            statement.bindString(4, question.getAnswer());
            statement.bindString(5, question.getAnalysis());
            statement.bindString(6, question.getType());
            statement.bindString(7, question.getContent_type());
            if (question.getA()!=null && !question.getA().equals("")) {
                statement.bindString(8, question.getA());
            }
            if (question.getB()!=null && !question.getB().equals("")) {
                statement.bindString(9, question.getB());
            }
            if (question.getC()!=null && !question.getC().equals("")) {
                statement.bindString(10, question.getC());
            }
            if (question.getD()!=null && !question.getD().equals("")) {
                statement.bindString(11, question.getD());
            }
            if (question.getE()!=null && !question.getE().equals("")) {
                statement.bindString(12, question.getE());
            }
            if (question.getF()!=null && !question.getF().equals("")) {
                statement.bindString(13, question.getF());
            }
            if (question.getG()!=null && !question.getG().equals("")) {
                statement.bindString(14, question.getG());
            }
            if (question.getH()!=null && !question.getH().equals("")) {
                statement.bindString(15, question.getH());
            }
            statement.bindLong(16,question.getUpdate_date());
            statement.bindLong(17,question.getFrequency());
            statement.bindDouble(18,question.getAccuracy());
            statement.bindLong(19,0);
            statement.executeInsert();
            // Success is marked only after executeInsert returns, so a constraint failure leaves
            // the table unchanged and reaches onFailure.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            callback.onSuccess();
        } catch (SQLException e) {
            e.printStackTrace();
            db.endTransaction();
            db.close();
            callback.onFailure("数据库错误");
        }
    }

    /**
     * 根据id删除试题
     */
    public void deleteQuestion(String identifier, OperationCallback callback) {
        // The identifier is passed as text; SQLite compares it against the integer key after
        // applying the column's integer affinity. Success is reported whether or not a row
        // matched.
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = "identifier=?";
        String[] whereArgs = {identifier};
        db.delete(tableName, whereClause, whereArgs);
        callback.onSuccess();
    }

    /**
     * 更新试题信息
     */
    public  void updateQuestion(Question question, OperationCallback callback){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id",question.getId());
        cv.put("subject",question.getSubject());
        cv.put("answer",question.getAnswer());
        cv.put("analysis",question.getAnalysis());
        cv.put("type",question.getType());
        cv.put("content_type",question.getContent_type());
        // Unlike insert, an option that is null or empty is simply left out of the update, so that
        // column keeps its stored value instead of being cleared.
        if (question.getA()!=null && !question.getA().equals("")) {
            cv.put("a",question.getA());
        }
        if (question.getB()!=null && !question.getB().equals("")) {
            cv.put("b",question.getB());
        }
        if (question.getC()!=null && !question.getC().equals("")) {
            cv.put("c",question.getC());
        }
        if (question.getD()!=null && !question.getD().equals("")) {
            cv.put("d",question.getD());
        }
        if (question.getE()!=null && !question.getE().equals("")) {
            cv.put("e",question.getE());
        }
        if (question.getF()!=null && !question.getF().equals("")) {
            cv.put("f",question.getF());
        }
        if (question.getG()!=null && !question.getG().equals("")) {
            cv.put("g",question.getG());
        }
        if (question.getH()!=null && !question.getH().equals("")) {
            cv.put("h",question.getH());
        }
        // ised is not part of the update, so editing a question never resets its used flag.
        cv.put("update_date",question.getUpdate_date());
        cv.put("frequency",question.getFrequency());
        cv.put("accuracy",question.getAccuracy());

        String whereClause = "identifier=?";
        // The row is matched by identifier, so id and the other fields can all be changed but the
        // key cannot.
        String[] whereArgs = {String.valueOf(question.getIdentifier())};
        db.update(tableName, cv, whereClause, whereArgs);
        db.close();
        callback.onSuccess();
    }

    /**
     * 标记试题已经使用过
     */
    public void markAsIsed(String identifier){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The string "1" is stored as the integer 1 through the column's integer affinity, which
        // is what the count query's ised = 1 matches.
        cv.put("ised", "1");
        String whereClause = "identifier=?";
        String[] whereArgs = { identifier };
        // The update reports nothing to the caller; an identifier with no matching row changes
        // zero rows silently.
        db.update(tableName, cv, whereClause, whereArgs);
        db.close();
    }

    /**
     * 查看使用过的题目数量
     */
    public long countIsedQuestions(CountCallback callback){
        SQLiteDatabase db=getWritableDatabase();
        // simpleQueryForLong reads the single column of the single row that count(*) always
        // returns, so an empty table gives 0.
        String sql = "select count(*) from " + tableName + " where ised = 1";
        statement = db.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        db.close();
        // The count is delivered twice: through the callback and as the return value.
        callback.onCount(count);
        return count;
    }

    /**
     * 根据题目ID获取题目
     */
    public Question queryQuestion(long identifier){
        SQLiteDatabase db = getWritableDatabase();
        // identifier is the primary key, so at most one row matches and the loop runs once or not
        // at all.
        String sql = "select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy from "+tableName+" where identifier=?";
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(identifier)});
        // Created before the loop, so an identifier with no row yields a Question with only its
        // default field values, not null.
        Question question = new Question();
        while (cursor.moveToNext()) {
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
            // Stored NULL options are skipped, leaving the Question's own defaults for those
            // fields.
            if (cursor.getString(7)!=null){
                question.setA(cursor.getString(7));
            }
            if (cursor.getString(8)!=null){
                question.setB(cursor.getString(8));
            }
            if (cursor.getString(9)!=null){
                question.setC(cursor.getString(9));
            }
            if (cursor.getString(10)!=null){
                question.setD(cursor.getString(10));
            }
            if (cursor.getString(11)!=null){
                question.setE(cursor.getString(11));
            }
            if (cursor.getString(12)!=null){
                question.setF(cursor.getString(12));
            }
            if (cursor.getString(13)!=null){
                question.setG(cursor.getString(13));
            }
            if (cursor.getString(14)!=null){
                question.setH(cursor.getString(14));
            }
            question.setUpdate_date(cursor.getLong(15));
            // Column 16 is frequency and column 17 accuracy; the select leaves out ised, so the
            // used flag is never read back.
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));
        }
        cursor.close();
        db.close();
        return question;
    }

    /**
     * 根据题型查看试题集
     */
    public List<Question> queryAllGroupedQuestions(final QuestionGroupCallback callback){
        SQLiteDatabase db = getWritableDatabase();
        // Sorting by identifier makes each per-type list come out in ascending identifier order.
        String sql = "select identifier,id,subject,answer,analysis,type,content_type,a,b,c,d,e,f,g,h,update_date,frequency,accuracy from "+tableName+" order by identifier";
        Cursor cursor = db.rawQuery(sql, null);
        // Keys 1 to 5 mirror the type strings "1" to "5"; a key is present only when its list has
        // at least one question.
        HashMap<Integer,List<Question>> questionMap = new HashMap<>();

        List<Question> questions1 = new ArrayList<>();
        List<Question> questions2 = new ArrayList<>();
        List<Question> questions3 = new ArrayList<>();
        List<Question> questions4 = new ArrayList<>();
        List<Question> questions5 = new ArrayList<>();
            //遍历将数据转化为试题
        while(cursor.moveToNext()){
            Question question = new Question();
            question.setIdentifier(cursor.getLong(0));
            question.setId(cursor.getLong(1));
            question.setSubject(cursor.getString(2));
            question.setAnswer(cursor.getString(3));
            question.setAnalysis(cursor.getString(4));
            question.setType(cursor.getString(5));
            question.setContent_type(cursor.getString(6));
            if (cursor.getString(7)!=null){
                question.setA(cursor.getString(7));
            }
            if (cursor.getString(8)!=null){
                question.setB(cursor.getString(8));
            }
            if (cursor.getString(9)!=null){
                question.setC(cursor.getString(9));
            }
            if (cursor.getString(10)!=null){
                question.setD(cursor.getString(10));
            }
            if (cursor.getString(11)!=null){
                question.setE(cursor.getString(11));
            }
            if (cursor.getString(12)!=null){
                question.setF(cursor.getString(12));
            }
            if (cursor.getString(13)!=null){
                question.setG(cursor.getString(13));
            }
            if (cursor.getString(14)!=null){
                question.setH(cursor.getString(14));
            }
            question.setUpdate_date(cursor.getLong(15));
            question.setFrequency(cursor.getInt(16));
            question.setAccuracy(cursor.getFloat(17));

            // The type column picks the bucket: rows with types "1", "3", "1" and identifiers 1,
            // 2, 3 give lists {1: [1, 3], 3: [2]}. A type outside "1" to "5" falls to default, so
            // that row is left out of every list.
            switch (cursor.getString(5)){
                case "1":
                    questions1.add(question);
                    break;
                case "2":
                    questions2.add(question);
                    break;
                case "3":
                    questions3.add(question);
                    break;
                case  "4":
                    questions4.add(question);
                    break;
                case "5":
                    questions5.add(question);
                    break;
                    default:
                        break;
            }
        }
        if (questions1.size()>0){
            questionMap.put(1,questions1);
        }
        if (questions2.size()>0){
            questionMap.put(2,questions2);
        }
        if (questions3.size()>0){
            questionMap.put(3,questions3);
        }
        if (questions4.size()>0){
            questionMap.put(4,questions4);
        }
        if (questions5.size()>0){
            questionMap.put(5,questions5);
        }
        cursor.close();
        db.close();
        // onQuestionsLoaded receives only non-empty groups; onNoData fires when the table is empty
        // or when no row has a type from "1" to "5".
        if (questionMap.size()>0){//如果存在数据
            // Both log lines print the size of the type-1 list, not the number of groups in the
            // map.
            Log.e("questionMap.size",String.valueOf(questions1.size()));
            callback.onQuestionsLoaded(questionMap);//将数据结果回调给客户端

        }else{
            Log.e("questionMapnodata",String.valueOf(questions1.size()));
            callback.onNoData();
        }

        // Whatever the callback received, the return value is the type-1 list alone, which is
        // empty when no type "1" rows exist.
        return questions1;
    }
}
