/*
 * Calls the app's local stores directly, the way its screens and TikuUtil do. Covered are per-user
 * download records, the directory tree with its progress sums, two question-set stores, and the
 * wrong and collected question store. Callback outcomes are appended to the shared log as strings,
 * and each test compares the whole sequence at the end, so the order of both calls and callbacks
 * matters. The callbacks must fire before each call returns. Both directory tests insert
 * identifier 1 into store "fourthdao" and expect success, which relies on every test starting with
 * empty databases.
 */
package com.evvizo.tiku.database;

import android.content.Context;

import com.evvizo.tiku.callback.CountCallback;
import com.evvizo.tiku.callback.DirectoryListCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.callback.ProgressCallback;
import com.evvizo.tiku.callback.QuestionGroupCallback;
import com.evvizo.tiku.callback.QuestionListCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.model.Download;
import com.evvizo.tiku.model.Question;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The app's local stores, called as its screens and TikuUtil call them. */
@RunWith(RobolectricTestRunner.class)
public class DbHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();

    /**
     * Records "ok" or "fail" plus the message, so a batch's outcome can be checked alongside the
     * other entries in the log.
     */
    private final OperationCallback done = new OperationCallback() {
        @Override
        public void onSuccess() {
            log.add("ok");
        }

        @Override
        public void onFailure(String errMessage) {
            log.add("fail " + errMessage);
        }
    };

    /**
     * The name is derived from the identifier and the update date is fixed, so a round trip can be
     * compared field by field.
     */
    private static Directory dir(long identifier, String id, String abbreviate, String subdirlen) {
        Directory d = new Directory();
        d.setIdentifier(identifier);
        d.setId(id);
        d.setAbbreviate(abbreviate);
        d.setName("n" + identifier);
        d.setSubdirlen(subdirlen);
        d.setUpdate_date("1700000000");
        return d;
    }

    /**
     * Option B is always the empty string here; assertSameQuestion expects it to come back as
     * null.
     */
    private static Question question(long identifier, long id, String type, String a) {
        Question q = new Question();
        q.setIdentifier(identifier);
        q.setId(id);
        q.setSubject("subject " + identifier);
        q.setAnswer("AC");
        q.setAnalysis("analysis " + identifier);
        q.setType(type);
        q.setContent_type("1");
        q.setA(a);
        q.setB("");
        q.setH("option h");
        q.setUpdate_date(1700000000L + identifier);
        q.setFrequency(7);
        q.setAccuracy(0.25f);
        q.setParentAbb("kja");
        return q;
    }

    /**
     * Downloads and directories are named by their id and questions by their identifier, space
     * separated; an empty list gives "".
     */
    private static String ids(List<?> rows) {
        StringBuilder s = new StringBuilder();
        for (Object row : rows) {
            s.append(row instanceof Download ? ((Download) row).getId()
                    : row instanceof Directory ? ((Directory) row).getId()
                    : String.valueOf(((Question) row).getIdentifier())).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Thirteen fields are compared, with null expected for B and parentAbb left out. A null list
     * entry in the first list would need a null in the second, so an empty B must read back as
     * null.
     */
    private static void assertSameQuestion(Question want, Question got) {
        assertEquals(Arrays.asList(want.getIdentifier(), want.getId(), want.getSubject(), want.getAnswer(),
                        want.getAnalysis(), want.getType(), want.getContent_type(), want.getA(), null, want.getH(),
                        want.getUpdate_date(), want.getFrequency(), want.getAccuracy()),
                Arrays.asList(got.getIdentifier(), got.getId(), got.getSubject(), got.getAnswer(),
                        got.getAnalysis(), got.getType(), got.getContent_type(), got.getA(), got.getB(), got.getH(),
                        got.getUpdate_date(), got.getFrequency(), got.getAccuracy()));
    }

    @Test
    public void downloadRecordsMoveFromUnfinishedToFinishedAndAreDeleted() {
        // USERNAME is set before the store is made, because it names the store and is read back as
        // the record's username.
        Constant.USERNAME = "13800000001";
        DownloadDbHelper store = new DownloadDbHelper(context, "downloadhszgks_" + Constant.USERNAME);
        store.insertDownload("v1", 200L, "Lesson 1", done);
        store.insertDownload("v2", 100L, "Lesson 2", done);
        Download d = store.findById("v1");
        // A new record starts with start and end at 0, keeps the given time and title, and has
        // status 300.
        assertEquals(Arrays.asList("v1", 0L, 0L, 200L, "Lesson 1", 300, "13800000001"),
                Arrays.asList(d.getId(), d.getStart(), d.getEnd(), d.getTime(), d.getFilename(), d.getVediostatus(), d.getUsername()));

        d.setStart(4096);
        d.setEnd(8192);
        // Status 400 moves the record from the unfinished list to the finished one.
        d.setVediostatus(400);
        store.updateDownload(d);
        assertEquals("v2", ids(store.listUnfinished()));
        assertEquals("v1", ids(store.listFinished()));
        assertEquals(8192L, store.listFinished().get(0).getEnd());
        assertEquals("v2 v1", ids(store.listAll()));

        store.deleteById("v2", done);
        assertEquals("", ids(store.listUnfinished()));
        // A deleted id gives back a Download whose id is null, not a null result.
        assertNull(store.findById("v2").getId());
        // Three "ok" entries come from the two inserts and the delete; updateDownload takes no
        // callback.
        assertEquals(Arrays.asList("ok", "ok", "ok"), log);
    }

    @Test
    public void directoryTreeInsertsListsAndFindsChildren() {
        DirectoryDbHelper store = new DirectoryDbHelper(context, "fourthdao");
        store.insertDirectories(Arrays.asList(dir(3, "1111", "kj_zj_c1_kja", "4"), dir(1, "1121", "kj_zj_c2_kjc", "6"),
                dir(2, "1112", "kj_zj_c1_kjb", "5")), done);
        // Inserted with identifiers 3, 1 and 2, the rows come back here in identifier order: 1121,
        // 1112, 1111.
        assertEquals("1121 1112 1111", ids(store.listAll()));
        Directory found = store.findById(1112);
        assertEquals(Arrays.asList(2L, "1112", "kj_zj_c1_kjb", "n2", "5", "1700000000"), Arrays.asList(found.getIdentifier(),
                found.getId(), found.getAbbreviate(), found.getName(), found.getSubdirlen(), found.getUpdate_date()));

        // The children of 111 are 1112 and 1111, in that order; 113 has none, so onEmpty runs.
        store.listChildren(111, new DirectoryListCallback() {
            @Override
            public void onChildren(List<Directory> directories) {
                log.add("children " + ids(directories));
            }

            @Override
            public void onEmpty() {
                log.add("empty");
            }
        });
        store.listChildren(113, new DirectoryListCallback() {
            @Override
            public void onChildren(List<Directory> directories) {
                log.add("children " + ids(directories));
            }

            @Override
            public void onEmpty() {
                log.add("empty");
            }
        });
        // A second insert of a known identifier fails as a whole and keeps nothing of the batch.
        store.insertDirectories(Arrays.asList(dir(4, "1211", "kj_mn_t1_kjd", "2"), dir(1, "1121", "kj_zj_c2_kjc", "6")), done);
        // The batch that repeats identifier 1 adds a single "fail" entry for the whole batch, and
        // the count stays at 3.
        assertEquals(Arrays.asList("ok", "children 1112 1111", "empty", "fail 数据库错误"), log);
        assertEquals(3, store.listAll().size());
    }

    @Test
    public void directoryProgressSumsDoneAndTotals() {
        DirectoryDbHelper store = new DirectoryDbHelper(context, "fourthdao");
        store.insertDirectories(Arrays.asList(dir(1, "11", "kj_zj_c1_kja", "12"), dir(2, "12", "kj_zj_c1_kjb", "9"),
                dir(3, "21", "kj_mn_t1_kjd", "8")), done);
        // The 5 takes the place of kjb's subdirlen 9 in the totals, and 3 becomes its finished
        // count.
        store.updateIsedAndNum("kj_zj_c1_kjb", 3, 5);
        ProgressCallback progress = new ProgressCallback() {
            @Override
            public void onProgress(long finished, long total) {
                log.add(finished + "/" + total);
            }
        };
        // The prefix kj_zj matches kja and kjb only, giving 3/17 = 3/(12 + 5). The overall sum
        // adds kjd's 8, giving 3/25.
        store.sumProgressByAbbreviate("kj_zj", progress);
        store.sumProgress(progress);
        assertEquals(Arrays.asList("ok", "3/17", "3/25"), log);
    }

    @Test
    public void questionSetGroupsByTypeAndCountsSeenQuestions() {
        QuestionDatabaseHelper2 store = new QuestionDatabaseHelper2(context, "kja");
        QuestionGroupCallback groups = new QuestionGroupCallback() {
            @Override
            public void onQuestionsLoaded(Map<Integer, List<Question>> questionMap) {
                log.add("1: " + ids(questionMap.get(1)) + ", 5: " + ids(questionMap.get(5)) + ", keys " + questionMap.keySet());
            }

            @Override
            public void onNoData() {
                log.add("none");
            }
        };
        // Before any insert there are no questions, so onNoData logs "none".
        store.queryAllGroupedQuestions(groups);
        Question first = question(30, 1101, "1", "option a");
        // Types "1", "5" and "1" give map keys 1 and 5; type 1 lists identifiers 20 and 30, in
        // that order.
        store.insertQuestions(Arrays.asList(first, question(10, 1102, "5", null), question(20, 1103, "1", "x")), done);
        store.queryAllGroupedQuestions(groups);
        assertSameQuestion(first, store.queryQuestion(30));

        // markAsIsed takes the identifier as a string; marking 10 and 30 makes the count 2.
        store.markAsIsed("10");
        store.markAsIsed("30");
        CountCallback count = new CountCallback() {
            @Override
            public void onCount(long n) {
                log.add("seen " + n);
            }
        };
        store.countIsedQuestions(count);

        // An update with an empty A leaves the stored "option a" in place while the subject is
        // replaced.
        Question changed = question(30, 1101, "1", "");
        changed.setSubject("new subject");
        store.updateQuestion(changed, done);
        assertEquals(Arrays.asList("new subject", "option a"),
                Arrays.asList(store.queryQuestion(30).getSubject(), store.queryQuestion(30).getA()));
        // This batch repeats identifier 20 and is rejected whole, so 40 is never stored.
        store.insertQuestions(Arrays.asList(question(40, 1104, "2", "y"), question(20, 1103, "1", "x")), done);
        store.deleteQuestion("20", done);
        assertEquals(Arrays.asList("none", "ok", "1: 20 30, 5: 10, keys [1, 5]", "seen 2", "ok",
                "fail 数据库错误", "ok"), log);
        // A missing identifier gives back a question with null fields, for both the deleted 20 and
        // the never-stored 40.
        assertEquals(Arrays.asList(null, null),
                Arrays.asList(store.queryQuestion(20).getSubject(), store.queryQuestion(40).getSubject()));
    }

    @Test
    public void wrongAndCollectedQuestionsKeepTheirSet() {
        QuestionDatabaseHelper store = new QuestionDatabaseHelper(context, "errorsubj");
        QuestionListCallback list = new QuestionListCallback() {
            @Override
            public void onLoaded(List<Question> questions) {
                log.add(ids(questions) + " from " + questions.get(0).getParentAbb());
            }

            @Override
            public void onEmpty() {
                log.add("empty");
            }
        };
        Question wrong = question(8, 1201, "2", "option a");
        // The set abbreviation passed in, "kjc", is what getAllQuestions reports as parentAbb,
        // replacing the builder's "kja".
        store.insertQuestion(wrong, "kjc");
        store.insertQuestion(question(5, 1202, "1", "x"), "kjc");
        store.getAllQuestions(list);
        assertSameQuestion(wrong, store.getQuestion(8));
        store.markIsed("5");
        // countIsed returns the count as well as taking a callback; here only the return value is
        // checked.
        assertEquals(1, store.countIsed(n -> { }));

        store.deleteById("5");
        store.deleteById("8");
        store.getAllQuestions(list);
        assertEquals(Arrays.asList("5 8 from kjc", "empty"), log);
    }

    @Test
    public void readingSubQuestionsAreFoundByTheirParentId() {
        QuestionDbHelper store = new QuestionDbHelper(context, "kja");
        Question sub = question(2, 1105, "1", "option a");
        store.insertAll(Arrays.asList(question(3, 11052, "1", "x"), sub, question(1, 1106, "1", "x")), done);
        // The ids 1105 and 11052 both come back for 1105, while 1106 does not.
        assertEquals("2 3", ids(store.queryListById(1105)));
        assertSameQuestion(sub, store.queryById(1105));
        // Unlike the other question stores, an unknown id here gives null.
        assertNull(store.queryById(99));

        Question changed = question(2, 1105, "3", "");
        store.updateOne(changed, done);
        store.deleteByIdentifier("3", done);
        // The update changed the type to "3", and deleting identifier 3 drops the 11052 row from
        // the list.
        assertEquals("3", store.queryById(1105).getType());
        assertEquals("2", ids(store.queryListById(1105)));
        assertEquals(Arrays.asList("ok", "ok", "ok"), log);
    }

    @Test
    public void storesOfANumericNameWorkAndAFailedBatchReportsFailure() {
        QuestionDbHelper store = new QuestionDbHelper(context, "42");
        store.insertAll(Arrays.asList(question(2, 1105, "1", "option a")), done);
        // The second batch repeats identifier 2, so none of it is kept.
        store.insertAll(Arrays.asList(question(3, 1106, "1", "x"), question(2, 1105, "1", "x")), done);
        // Only the first batch's question is present; the rejected batch left 1106 unstored.
        assertEquals("2", ids(store.queryListById(1105)));
        assertNull(store.queryById(1106));
        // A QuestionDatabaseHelper2 under the same numeric name "42" accepts an insert too, giving
        // the final "ok".
        new QuestionDatabaseHelper2(context, "42").insertQuestions(Arrays.asList(question(5, 1107, "1", "y")), done);
        assertEquals(Arrays.asList("ok", "fail 数据库错误", "ok"), log);
    }
}
