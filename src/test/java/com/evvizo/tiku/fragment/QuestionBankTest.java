/*
 * Robolectric tests that drive the question-bank tab from the main screen through the subject,
 * chapter and set lists to the answer screen, and through the collected, wrong and top lists,
 * asserting on what the views show and on the local SQLite tables. Each test starts from logIn(),
 * which resets the shared Constant statics and stores a fresh token. Screens are opened by tapping
 * a row and then building the Activity named by the next started Intent (started()), whose
 * controller is kept in the controller field so tests can recreate or destroy it. back() hands
 * results up as the system would. Network work is awaited with TestSupport.await polling a
 * condition, and the main looper is idled after clicks so posted work runs before the asserts.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evvizo.tiku.AppStart;
import com.evvizo.tiku.R;
import com.evvizo.tiku.TestSupport;
import com.evvizo.tiku.TiKu;
import com.evvizo.tiku.activity.AnswerActivity;
import com.evvizo.tiku.activity.CuoTiActivity;
import com.evvizo.tiku.activity.LoginActivity;
import com.evvizo.tiku.activity.MainActivity;
import com.evvizo.tiku.adapter.MultiSelectAdapter;
import com.evvizo.tiku.adapter.SingleSelectAdapter;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.database.DirectoryDbHelper;
import com.evvizo.tiku.database.QuestionDatabaseHelper2;
import com.evvizo.tiku.database.QuestionDbHelper;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.model.LoginResult;
import com.evvizo.tiku.until.BitmapLoader;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.widget.LoadingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The question-bank (题库) tab and the screens it opens, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.RealTabHost.class, AppStart.RealTabSpec.class})
public class QuestionBankTest {

    // Set by openTab() or by tests that build MainActivity themselves; open() compares a screen
    // with it to choose which list id to search.
    private MainActivity main;
    /** The controller of the screen that started() set up last. */
    private ActivityController<? extends Activity> controller;

    /** A fresh process, logged in as LoginFragment leaves it: the token, the user and login_id "1". */
    @Before
    public void logIn() throws Exception {
        // Constant fields are static and live on between tests in one process, so each one the
        // screens change is put back here; indexs is checked to be 0 again at the end of the
        // answering test.
        Constant.indexs = 0;
        Constant.isUpdate = -1;
        Constant.clickable = true;
        // The token from the login reply goes into Constant.TOKENS for later requests, and
        // login_id "1" marks the user as logged in for the tab (tabWithoutLoginOpensLogin sets "0"
        // and gets LoginActivity instead).
        LoginResult reply = TestSupport.login("13800000001");
        PrefsHelper.getInstance().putString("login_id", "1");
        Constant.TOKENS = reply.getResult().getToken();
        Constant.USERNAME = "13800000001";
    }

    /** Opens the main screen and taps the 题库 tab; returns once its subject list is shown. */
    private ListView openTab() throws Exception {
        // Tab index 1 is the question-bank tab.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        // Both checks are needed because the list is only filled after the directory reply
        // arrives, so it can exist with no rows for a while.
        TestSupport.await(() -> main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getChildCount() > 0);
        return main.findViewById(R.id.list);
    }

    // Collects the text of every shown TextView under view, depth first, joined by single spaces;
    // hidden TextViews and views that are neither TextView nor ViewGroup give "". Example: a row
    // holding shown "会计基础" and "0/15" gives "会计基础 0/15".
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder b = new StringBuilder();
        // The instanceof test in the condition ends the loop at once for a plain View.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            // A space is added only when text is already collected and the new piece is non-empty,
            // so empty children never leave double or leading spaces.
            b.append(b.length() > 0 && !t.isEmpty() ? " " : "").append(t);
        }
        return b.toString();
    }

    // One string per child the ListView has laid out, so items the adapter holds but has not drawn
    // are not included.
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(texts(list.getChildAt(i)).trim());
        }
        return texts;
    }

    // Returns the first row whose text contains the given piece; on no match it fails with the
    // whole list so a broken test shows what was on screen.
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen that `from` starts next (waiting for it), set up as the system would. */
    private Activity started(Activity from) throws Exception {
        // Intents without a component are popped and dropped inside the wait, so only an explicit
        // screen start ends it.
        ShadowActivity shadow = shadowOf(from);
        TestSupport.await(() -> {
            while (shadow.peekNextStartedActivity() != null && shadow.peekNextStartedActivity().getComponent() == null) {
                shadow.getNextStartedActivity();
            }
            return shadow.peekNextStartedActivity() != null;
        });
        Intent intent = shadow.getNextStartedActivity();
        // The Activity class comes from the Intent's component name and is built with that same
        // Intent, so its extras reach onCreate; setup() runs it to the resumed state, and the
        // controller replaces whatever started() stored before.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        return controller.get();
    }

    /** Taps a row of the subject list (the tab's or a sub-directory screen's); returns the screen it opens. */
    private Activity open(Activity screen, String name) throws Exception {
        // The tab's own list has id list; every deeper directory screen uses second_directory.
        row((ListView) screen.findViewById(screen == main ? R.id.list : R.id.second_directory), name).performClick();
        return started(screen);
    }

    /** Finishes `child` and hands its result to `parent`, as the system does on back. */
    private static void back(Activity parent, Activity child) {
        child.finish();
        // The child's own Intent is passed back so the parent's onActivityResult sees the request
        // it started with; idling lets the refresh the parent posts run before the caller asserts.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitQuestion(Activity answer, String subject) throws Exception {
        // The question text carries its number, so the subject passed in includes the "1. "
        // prefix.
        TestSupport.await(() -> text(answer, R.id.text_que).contains(subject));
    }

    private static boolean marked(Activity answer, int drawable) {
        ImageView mark = answer.findViewById(R.id.right_or_wrong);
        // Compares by reference with the Bitmap BitmapLoader returns for the resource, so it holds
        // only when the loader hands back the same object the screen drew.
        return mark.isShown() && ((BitmapDrawable) mark.getDrawable()).getBitmap()
                == BitmapLoader.getInstance().loadBitmap(drawable, answer);
    }

    /** The right/wrong mark drawn on each option row ("" when none). */
    private static List<String> optionMarks(Activity answer) {
        // Idle first so redraws the adapter has posted after grading are in place.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = answer.findViewById(R.id.read);
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            ImageView image = options.getChildAt(i).findViewById(R.id.image);
            // A hidden image counts as resource 0; a shown one reports the resource its drawable
            // was created from.
            int res = image.isShown() ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
            marks.add(res == R.drawable.true_answer ? "right" : res == R.drawable.false_answer ? "wrong" : "");
        }
        return marks;
    }

    // Indices are zero-based child positions, clicked in the given order; the idle after each
    // click lets a multi-select row apply its state before the next.
    private static void pick(Activity answer, int... options) {
        ListView list = answer.findViewById(R.id.read);
        for (int option : options) {
            list.getChildAt(option).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Activity openSet() throws Exception {
        openTab();
        return open(open(open(open(main, "会计基础"), "章节练习"), "第一章 总论"), "基础练习");
    }

    /** Opens the first chapter's sets, shows the first two questions of 基础练习 and goes back to the sets. */
    private Activity setsAfterTwoQuestions() throws Exception {
        // Showing two questions and going back records progress on the set, which the callers rely
        // on when they then edit the local kja table and reopen the set.
        openTab();
        Activity sets = open(open(open(main, "会计基础"), "章节练习"), "第一章 总论");
        Activity answer = open(sets, "基础练习");
        awaitQuestion(answer, "1. 会计的基本职能是");
        click(answer, R.id.next);
        awaitQuestion(answer, "2. 会计主体假设");
        back(sets, answer);
        return sets;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Opens a tile of the tab and returns its list once it has rows. */
    private Activity tile(int id) throws Exception {
        // The tile's screen shows its rows in a list with id item, filled after a database or
        // server read, so the wait is for at least one row.
        main.findViewById(id).performClick();
        Activity list = started(main);
        TestSupport.await(() -> ((ListView) list.findViewById(R.id.item)).getChildCount() > 0);
        return list;
    }

    private static void deleteByLongPress(Activity list, String row) {
        ListView items = list.findViewById(R.id.item);
        row(items, row).performLongClick();
        // The long press opens a confirmation dialog; the test presses its negative button and
        // then expects the row to be gone.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除该题目", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idle so the list refresh posted after the delete runs before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(DirectoryDbHelper level) {
        List<String> names = new ArrayList<>();
        for (Directory d : level.listAll()) {
            // Each row becomes "identifier name update_date" in listAll order, so a whole table
            // can be compared as one list.
            names.add(d.getIdentifier() + " " + d.getName() + " " + d.getUpdate_date());
        }
        return names;
    }

    private static long count(Activity activity, String set) {
        // The set name serves both as the helper's name and as the table name, and it is joined
        // into the SQL as is.
        return DatabaseUtils.longForQuery(new QuestionDatabaseHelper2(activity, set).getReadableDatabase(),
                "select count(*) from " + set, null);
    }

    @Test
    public void tabLoadsTreeAndRefreshAppliesServerChanges() throws Exception {
        ListView list = openTab();
        // Each row shows seen/total for a subject; the total on the num view is 15 + 3 = 18, and
        // ised starts at 0.
        assertEquals(Arrays.asList("会计基础 0/15", "经济法基础 0/3"), rows(list));
        TestSupport.await(() -> text(main, R.id.num).equals("18"));
        assertEquals("0", text(main, R.id.ised));

        // The copy kept on the device drifts from the server: one row is gone, one is older, one
        // the server has dropped.
        DirectoryDbHelper second = new DirectoryDbHelper(main, "seconddao");
        // The local seconddao table is made to differ in three ways: row 4 deleted, row 3 given an
        // older update_date and a different name, and row 99 added that the server does not send.
        second.getWritableDatabase().execSQL("delete from seconddao where identifier = 4");
        second.getWritableDatabase().execSQL("update seconddao set name = 'old', update_date = 1 where identifier = 3");
        second.getWritableDatabase().execSQL("insert into seconddao values (99, 13, 'kj_old', 'gone', '0', 1, 0, 0)");
        // SwipeRefreshLayout offers no public getter for its refresh listener, so the private
        // mListener field is read by reflection and called as a pull gesture would call it; "two"
        // is the tag of the tab's fragment.
        SwipeRefreshLayout swipe = main.getSupportFragmentManager().findFragmentByTag("two").getView().findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        // The refresh compares with the server in the background, so the test waits until the
        // update prompt is showing.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("题库有更新，需要更新吗", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the update, rows 3 and 4 hold the server's values again, row 5 is untouched and
        // row 99 is gone.
        List<String> expected = Arrays.asList("3 章节练习 1704067200", "4 模拟试题 1704067200", "5 章节练习 1704067200");
        TestSupport.await(() -> names(second).equals(expected));
    }

    @Test
    public void tabWithoutLoginOpensLogin() throws Exception {
        PrefsHelper.getInstance().putString("login_id", "0");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        assertTrue(started(main) instanceof LoginActivity);
    }

    @Test
    public void endedSessionOnTheTabLogsOut() throws Exception {
        // With this token the tab is expected to send the user to LoginActivity and to clear
        // Constant.TOKENS.
        Constant.TOKENS = "ended";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        assertTrue(started(main) instanceof LoginActivity);
        assertEquals("", Constant.TOKENS);
        // The directory sync's wait overlay goes with the error reply.
        ViewGroup content = main.findViewById(android.R.id.content);
        // The directory sync adds a LoadingView as the last child of the content view; the wait
        // holds until it is removed.
        TestSupport.await(() -> !(content.getChildAt(content.getChildCount() - 1) instanceof LoadingView));
    }

    @Test
    public void subjectOpensLevelsAndLeafDownloadsItsSet() throws Exception {
        openTab();
        Activity subject = open(main, "会计基础");
        assertEquals("会计基础", text(subject, R.id.tv_toolbar));
        // The counts add up down the tree: 会计基础 has 15 = 12 + 3, 章节练习 has 12 = 10 + 2, and 第一章 总论
        // has 10 = 7 + 3.
        assertEquals(Arrays.asList("章节练习 0/12", "模拟试题 0/3"), rows(subject.findViewById(R.id.second_directory)));
        Activity chapter = open(subject, "章节练习");
        assertEquals(Arrays.asList("第一章 总论 0/10", "第二章 会计要素与会计等式 0/2"),
                rows(chapter.findViewById(R.id.second_directory)));
        Activity sets = open(chapter, "第一章 总论");
        assertEquals(Arrays.asList("基础练习 0/7", "提高练习 0/3"), rows(sets.findViewById(R.id.second_directory)));
        Activity answer = open(sets, "基础练习");
        assertTrue(answer instanceof AnswerActivity);
        awaitQuestion(answer, "1. 会计的基本职能是");
        assertEquals("单项选择题", text(answer, R.id.tv_toolbar));
        assertEquals("1/7", text(answer, R.id.mymenu));
        // Opening the leaf downloaded its seven questions into the local kja table; mymenu shows
        // position/total.
        assertEquals(7, count(answer, "kja"));
    }

    @Test
    public void answeringGradesMovesThroughTheSetAndCountsProgress() throws Exception {
        openTab();
        Activity subject = open(main, "会计基础");
        Activity chapter = open(subject, "章节练习");
        Activity sets = open(chapter, "第一章 总论");
        Activity answer = open(sets, "基础练习");
        awaitQuestion(answer, "1. 会计的基本职能是");
        // Question 1's right option is the first ("a"), so picking the second grades wrong: the
        // right option is marked right and the picked one wrong.
        pick(answer, 1);
        click(answer, R.id.show_answer);
        assertTrue(marked(answer, R.drawable.answerwrong));
        assertEquals(Arrays.asList("right", "wrong", "", ""), optionMarks(answer));
        click(answer, R.id.next);
        awaitQuestion(answer, "2. 会计主体假设");
        pick(answer, 1);
        click(answer, R.id.show_answer);
        assertTrue(marked(answer, R.drawable.answertrue));
        assertEquals(Arrays.asList("", "right", "", ""), optionMarks(answer));
        click(answer, R.id.next);
        awaitQuestion(answer, "3. 下列属于会计基本假设的有");
        assertEquals("多项选择题", text(answer, R.id.tv_toolbar));
        // For multiple choice, every right option is marked right whether picked or not and a
        // wrong pick is marked wrong: picking 0 and 3 on question 4 gives right, right, right,
        // wrong.
        pick(answer, 0, 1, 2);
        click(answer, R.id.show_answer);
        assertTrue(marked(answer, R.drawable.answertrue));
        click(answer, R.id.next);
        awaitQuestion(answer, "4. 会计信息质量要求包括");
        pick(answer, 0, 3);
        click(answer, R.id.show_answer);
        assertTrue(marked(answer, R.drawable.answerwrong));
        assertEquals(Arrays.asList("right", "right", "right", "wrong"), optionMarks(answer));

        // Fill-in and short answer: leaving one asks whether it was answered right.
        click(answer, R.id.next);
        awaitQuestion(answer, "5. 我国企业会计准则规定");
        assertEquals("填空题", text(answer, R.id.tv_toolbar));
        click(answer, R.id.next);
        // Leaving a fill-in question opens a dialog whose own view holds right and wrong buttons;
        // the next question shows only after one is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.wrong).performClick();
        awaitQuestion(answer, "6. 简述权责发生制的含义");
        assertEquals("简答题", text(answer, R.id.tv_toolbar));
        click(answer, R.id.next);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.right).performClick();
        awaitQuestion(answer, "7. 阅读材料：甲公司");
        assertEquals("阅读题", text(answer, R.id.tv_toolbar));
        assertEquals("7/7", text(answer, R.id.mymenu));
        ListView subQuestions = answer.findViewById(R.id.read);
        // The reading question lists its two sub-questions as rows of the same read list the
        // options use.
        assertEquals(2, subQuestions.getChildCount());

        // A sub-question opens on its own screen, graded the same way, with the passage beside it.
        row(subQuestions, "该笔收入应在").performClick();
        Activity sub = started(answer);
        assertEquals("1. 该笔收入应在（　）确认。", text(sub, R.id.text_que).trim());
        pick(sub, 0);
        click(sub, R.id.show_answer);
        ImageView mark = sub.findViewById(R.id.right_or_wrong);
        // On the sub-question screen the mark is checked by its source resource instead of the
        // bitmap.
        assertEquals(R.drawable.answerwrong, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("wrong", "right", ""), optionMarks(sub));
        // mymenu here toggles the passage panel rl, and its label changes to closeContent while
        // the panel is shown.
        click(sub, R.id.mymenu);
        ViewGroup panel = sub.findViewById(R.id.rl);
        TestSupport.await(() -> panel.isShown() && texts(panel).contains("阅读材料：甲公司"));
        assertEquals(sub.getString(R.string.closeContent), text(sub, R.id.mymenu));
        sub.finish();

        // last steps back one question from the reading question.
        click(answer, R.id.last);
        awaitQuestion(answer, "6. 简述权责发生制的含义");

        // Progress goes back up the lists: every question of the set has been shown.
        back(sets, answer);
        assertEquals(Arrays.asList("基础练习 7/7", "提高练习 0/3"), rows(sets.findViewById(R.id.second_directory)));
        back(chapter, sets);
        back(subject, chapter);
        back(main, subject);
        TestSupport.await(() -> text(main, R.id.ised).equals("7"));
        assertEquals(Arrays.asList("会计基础 7/15", "经济法基础 0/3"), rows(main.findViewById(R.id.list)));
        assertEquals(0, Constant.indexs);
    }

    @Test
    public void updateCallMergesWhatTheServerSends() throws Exception {
        Activity sets = setsAfterTwoQuestions();
        // The copy on the device lacks one question and holds an older form of another.
        QuestionDatabaseHelper2 set = new QuestionDatabaseHelper2(sets, "kja");
        // Question 4 is removed and question 5 is given an older update_date and a different
        // subject in the local copy.
        set.getWritableDatabase().execSQL("delete from kja where identifier = 4");
        set.getWritableDatabase().execSQL("update kja set subject = 'old', update_date = 0 where identifier = 5");

        Activity answer = open(sets, "基础练习");
        // It resumes after the two questions seen, at the last multiple choice it holds, so the
        // server sends the later ones of that type.
        awaitQuestion(answer, "3. 下列属于会计基本假设的有");
        assertEquals("3/7", text(answer, R.id.mymenu));
        click(answer, R.id.next);
        awaitQuestion(answer, "4. 会计信息质量要求包括");
        click(answer, R.id.next);
        awaitQuestion(answer, "5. 我国企业会计准则规定");
        // After moving on, the missing row is back and row 5 holds the server's subject again.
        assertEquals(7, count(answer, "kja"));
        assertEquals("我国企业会计准则规定，会计年度自公历____起至____止。", DatabaseUtils.stringForQuery(
                set.getReadableDatabase(), "select subject from kja where identifier = 5", null));
    }

    @Test
    public void showAnswerAndAnalysisToggle() throws Exception {
        Activity answer = openSet();
        awaitQuestion(answer, "1. 会计的基本职能是");
        View answerPanel = answer.findViewById(R.id.answer);
        View analysis = answer.findViewById(R.id.text_analysis);
        // The answer panel starts hidden; each show_answer or show_analysis tap flips its panel's
        // visibility and swaps the button label between the open and close strings.
        assertEquals(View.GONE, answerPanel.getVisibility());
        click(answer, R.id.show_answer);
        assertEquals(View.VISIBLE, answerPanel.getVisibility());
        assertEquals("a", text(answer, R.id.true_answer));
        assertEquals(answer.getString(R.string.close_answer), text(answer, R.id.show_answer));
        click(answer, R.id.show_answer);
        assertEquals(View.GONE, answerPanel.getVisibility());
        assertEquals(answer.getString(R.string.answer), text(answer, R.id.show_answer));
        click(answer, R.id.show_analysis);
        assertEquals(View.VISIBLE, analysis.getVisibility());
        assertEquals(answer.getString(R.string.close_analysis), text(answer, R.id.show_analysis));
        click(answer, R.id.show_analysis);
        assertEquals(View.GONE, analysis.getVisibility());
        assertEquals(answer.getString(R.string.analysis), text(answer, R.id.show_analysis));
    }

    @Test
    public void collectedAndWrongQuestionsAreListedOpenedAndDeleted() throws Exception {
        Activity answer = openSet();
        awaitQuestion(answer, "1. 会计的基本职能是");
        // Question 1 is collected and then answered wrong; question 2 is only collected, so the
        // wrong list later holds just question 1.
        click(answer, R.id.collect);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        pick(answer, 1);
        click(answer, R.id.show_answer);
        click(answer, R.id.next);
        awaitQuestion(answer, "2. 会计主体假设");
        click(answer, R.id.collect);
        answer.finish();

        Activity collected = tile(R.id.collect);
        assertEquals(collected.getString(R.string.collect), text(collected, R.id.tv_toolbar));
        assertEquals(2, ((ListView) collected.findViewById(R.id.item)).getChildCount());
        row(collected.findViewById(R.id.item), "会计的基本职能是").performClick();
        Activity review = started(collected);
        assertEquals("1. 会计的基本职能是（　）。", text(review, R.id.text_que).trim());
        assertEquals("单项选择题", text(review, R.id.tv_toolbar));
        deleteByLongPress(collected, "会计的基本职能是");
        assertEquals(Arrays.asList("1.单选题 会计主体假设界定了会计核算的（　）。 解析:"),
                Arrays.asList(rows(collected.findViewById(R.id.item)).get(0).replaceAll(" 解析:.*", " 解析:")));
        assertEquals(1, ((ListView) collected.findViewById(R.id.item)).getChildCount());

        Activity wrong = tile(R.id.error_list);
        assertEquals(wrong.getString(R.string.record), text(wrong, R.id.tv_toolbar));
        assertTrue(rows(wrong.findViewById(R.id.item)).get(0).startsWith("1.单选题 会计的基本职能是"));
        deleteByLongPress(wrong, "会计的基本职能是");
        // With question 1 deleted the wrong list has no rows left.
        assertEquals(0, ((ListView) wrong.findViewById(R.id.item)).getChildCount());
    }

    @Test
    public void topListsComeFromTheServerAndOneOpensForReview() throws Exception {
        openTab();
        Activity topCollected = tile(R.id.high_collect);
        assertEquals(topCollected.getString(R.string.high_shoucang), text(topCollected, R.id.tv_toolbar));
        // The row text is passed as the failure message so a mismatch shows it.
        assertTrue(rows(topCollected.findViewById(R.id.item)).get(0), rows(topCollected.findViewById(R.id.item))
                .get(0).matches("1\\.单选题 会计恒等式是.* 收藏人数: 40"));

        Activity topWrong = tile(R.id.high_error);
        assertEquals(topWrong.getString(R.string.high_error), text(topWrong, R.id.tv_toolbar));
        String first = rows(topWrong.findViewById(R.id.item)).get(0);
        assertTrue(first, first.matches("1\\.多选题 下列属于会计计量属性的有.* 正确率: 29\\.00%"));
        row(topWrong.findViewById(R.id.item), "下列属于会计计量属性的有").performClick();
        Activity review = started(topWrong);
        assertEquals("多项选择题", text(review, R.id.tv_toolbar));
        // Two of the three right options: every pick is right, yet the answer is not.
        pick(review, 0, 1);
        click(review, R.id.show_answer);
        ImageView mark = review.findViewById(R.id.right_or_wrong);
        assertEquals(R.drawable.answerwrong, shadowOf(mark.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("right", "right", "right", ""), optionMarks(review));
    }

    @Test
    public void subjectScreenTakesResultsAfterItIsRecreated() throws Exception {
        openTab();
        open(main, "会计基础");
        // The subject screen's controller is kept before open() stores the next screen's
        // controller in the same field.
        ActivityController<? extends Activity> subject = controller;
        subject.recreate();
        // After recreate() the screen is a new instance; opening from it and going back must still
        // refresh its list.
        back(subject.get(), open(subject.get(), "章节练习"));
        assertEquals(Arrays.asList("章节练习 0/12", "模拟试题 0/3"), rows(subject.get().findViewById(R.id.second_directory)));
    }

    @Test
    public void answerScreenKeepsItsQuestionsWhenRecreated() throws Exception {
        awaitQuestion(openSet(), "1. 会计的基本职能是");
        // The recreated answer screen must show the same question at the same position.
        controller.recreate();
        awaitQuestion(controller.get(), "1. 会计的基本职能是");
        assertEquals("1/7", text(controller.get(), R.id.mymenu));
    }

    @Test
    public void oneQuestionSetOffersNoNext() throws Exception {
        // The device holds one question of the set, which the server no longer has.
        new QuestionDatabaseHelper2(RuntimeEnvironment.getApplication(), "kja").getWritableDatabase().execSQL(
                "insert into kja (identifier, id, subject, answer, analysis, type, content_type, a, b, ised)"
                        + " values (99, 1099, '只有一题', 'a', '', '1', '1', '甲', '乙', 0)");
        Activity answer = openSet();
        awaitQuestion(answer, "1. 只有一题");
        assertEquals("1/1", text(answer, R.id.mymenu));
        // With a one-question set the next button is hidden.
        assertEquals(View.GONE, answer.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void laterTypesTheServerAddsJoinTheSetWithTheirSubQuestions() throws Exception {
        Activity sets = setsAfterTwoQuestions();
        // The device holds the first three questions; the server has added the rest since.
        new QuestionDatabaseHelper2(sets, "kja").getWritableDatabase().execSQL("delete from kja where identifier > 3");
        QuestionDbHelper reading = new QuestionDbHelper(sets, "kja");
        reading.getWritableDatabase().execSQL("delete from kja_next");
        Activity answer = open(sets, "基础练习");
        awaitQuestion(answer, "3. 下列属于会计基本假设的有");
        assertEquals("3/7", text(answer, R.id.mymenu));
        // The reply refilled kja_next: two rows come back for id 1007.
        assertEquals(2, reading.queryListById(1007).size());
    }

    @Test
    public void recycledOptionRowsShowOnlyTheirOwnMark() {
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        List<String> options = Arrays.asList("甲", "乙", "丙");
        SingleSelectAdapter single = new SingleSelectAdapter(parent.getContext(), options);
        // Row 0 is given a result so it shows its mark; its view is then reused for row 1, whose
        // image must be hidden again.
        single.getResultMap().put(true, 0);
        View row = single.getView(0, null, parent);
        assertEquals(View.GONE, single.getView(1, row, parent).findViewById(R.id.image).getVisibility());
        MultiSelectAdapter multi = new MultiSelectAdapter(parent.getContext(), options);
        // The multi-select adapter's result map is keyed the other way round, by position.
        multi.getResultMap().put(0, true);
        row = multi.getView(0, null, parent);
        assertEquals(View.GONE, multi.getView(1, row, parent).findViewById(R.id.image).getVisibility());
    }

    /**
     * Opens a screen with `open`; its request to the path `name` goes out only once the screen is
     * closed, and this returns when its reply has been handled.
     */
    private static void replyAfterLeaving(String name, Callable<ActivityController<?>> open) throws Exception {
        // The listener runs on the queue's dispatcher thread: it blocks there on the semaphore
        // when a request to the named path is about to go out, so the request waits until the
        // screen is destroyed.
        Semaphore left = new Semaphore(0);
        List<Integer> events = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (request.getUrl().endsWith(name) && event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_STARTED) {
                left.acquireUninterruptibly();
            }
            // Events of other requests are stored as -1, so only the named request can end the
            // wait.
            events.add(request.getUrl().endsWith(name) ? event : -1);
        };
        // The listener is on the app-wide queue, so it is removed once the reply is handled to
        // stop it blocking later requests.
        TiKu.getInstance().getRequestQueue().addRequestEventListener(listener);
        // The screen is paused, stopped and destroyed before the semaphore is released, so the
        // reply always arrives after it is gone; the test passes if handling that reply throws
        // nothing.
        open.call().pause().stop().destroy();
        left.release();
        TestSupport.await(() -> events.contains(RequestQueue.RequestEvent.REQUEST_FINISHED));
        TiKu.getInstance().getRequestQueue().removeRequestEventListener(listener);
    }

    @Test
    public void endedSessionReplyAfterLeavingTheTopListIsIgnored() throws Exception {
        Constant.TOKENS = "ended";
        // The select_fragment extra "4" is the one this test pairs with the .top_wrong request.
        replyAfterLeaving(".top_wrong", () -> Robolectric.buildActivity(CuoTiActivity.class,
                new Intent().putExtra("select_fragment", "4")).setup());
    }

    @Test
    public void updateReplyAfterLeavingTheAnswerScreenIsIgnored() throws Exception {
        openTab();
        Activity sets = open(open(open(main, "会计基础"), "章节练习"), "第一章 总论");
        replyAfterLeaving(".update_subj", () -> {
            // started() stores the answer screen's controller in the field, which the lambda then
            // returns.
            open(sets, "基础练习");
            return controller;
        });
    }
}
