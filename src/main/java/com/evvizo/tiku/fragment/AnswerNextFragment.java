/*
 * Shows one question taken from the fragment arguments and lets the user pick options through a
 * single-select or multi-select adapter. It grades the pick the first time the answer toggle is
 * tapped. onCreateView binds views and listeners, reads the arguments and calls showQuestion,
 * which fills the texts, picks an adapter by type code and builds answerIndexes through
 * parseAnswer. checkAnswer then compares the adapter selections with those indexes and, on a wrong
 * answer with a non-empty parentName, inserts readContent into the "errorsubj" helper. The toolbar
 * menu text opens and closes a nested ContentFragment that shows readContent's subject.
 */
package com.evvizo.tiku.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.MultiSelectAdapter;
import com.evvizo.tiku.adapter.SingleSelectAdapter;
import com.evvizo.tiku.database.QuestionDatabaseHelper;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.ListviewForScrollview;

import java.util.ArrayList;
import java.util.List;

/**
 * 答题界面
 */
public class AnswerNextFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance; onCreateView reads them back with string literals of the
     * same values.
     */
    public static final String QUESTIONS_KEY = "questions";
    public static final String QUE_NUM_KEY = "que_num";
    public static final String READ_CONTENT_KEY = "read_content";
    public static final String PARENT_NAME_KEY = "parentname";
    private int queNumber;
    private Fragment contentFragment;
    private FragmentTransaction transaction;
    private Question question;
    /**
     * Static so that the static nested ContentFragment can read it; it is shared by all instances
     * and overwritten by each onCreateView.
     */
    private static Question readContent;
    private QuestionDatabaseHelper errorStore;

    private FontTextView showAnswerButton;
    private FontTextView showAnalysisButton;
    private FontTextView trueAnswerText, questionText, analysisText;
    private ImageView resultImage;
    private RelativeLayout contentLayout;
    private LinearLayout answerLayout;
    private ListviewForScrollview readList;
    private Button lastButton;
    private Button nextButton;
    private List<String> optionList;
    private int index = 0;
    /**
     * Zero-based option positions parsed from the answer letters, for example "a","c" gives [0,
     * 2]; parseAnswer clears and refills it.
     */
    private List<Integer> answerIndexes = new ArrayList<Integer>();
    /**
     * Holds the index of the last token parseAnswer handled; the single-choice check compares the
     * selected position with this value.
     */
    private int answerIndex;
    private String questionType;
    private MultiSelectAdapter multiAdapter;
    private SingleSelectAdapter singleAdapter;
    private View rootView;
    /**
     * Passed to ContentFragment.newInstance and saved in onSaveInstanceState; the code here never
     * changes it from 1.
     */
    int level = 1;
    private String parentName = "";
    private String typeName;

    /**
     * 0 until checkAnswer has graded once; showQuestion resets it, so each question is graded at
     * most one time.
     */
    private int answerState = 0;

    /**
     * question and readContent go in with putSerializable, so the Question type must be
     * Serializable for the bundle to hold them.
     */
    public static AnswerNextFragment newInstance(Question question, int queNumber,
                                                 Question readContent, String parentName) {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable(QUESTIONS_KEY, question);
        mBundle.putInt(QUE_NUM_KEY, queNumber);
        mBundle.putSerializable(READ_CONTENT_KEY, readContent);
        mBundle.putString(PARENT_NAME_KEY, parentName);
        AnswerNextFragment fragment = new AnswerNextFragment();
        fragment.setArguments(mBundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_answerque, container, false);
        //初始化视图
        bindViews(rootView);
        //绑定点击事件
        setListeners();
        // Wrong answers are written through this helper, opened with the name "errorsubj".
        errorStore = new QuestionDatabaseHelper(getActivity(), "errorsubj");
        // getArguments is dereferenced directly, so the fragment must be created through
        // newInstance or these lines throw.
        question = (Question) getArguments().getSerializable("questions");
        queNumber = getArguments().getInt("que_num");
        parentName = getArguments().getString("parentname");
        readContent = (Question) getArguments().getSerializable("read_content");
        // Must run after bindViews and after the arguments are read, since it uses both the views
        // and question.
        showQuestion();
        return rootView;
    }


    private void bindViews(View view) {
        questionText = (FontTextView) view.findViewById(R.id.text_que);
        trueAnswerText = (FontTextView) view.findViewById(R.id.true_answer);
        analysisText = (FontTextView) view.findViewById(R.id.text_analysis);

        showAnalysisButton = (FontTextView) view.findViewById(R.id.show_analysis);
        showAnswerButton = (FontTextView) view.findViewById(R.id.show_answer);
        answerLayout = (LinearLayout) view.findViewById(R.id.answer);

        readList = (ListviewForScrollview) view.findViewById(R.id.read);
        lastButton = (Button) view.findViewById(R.id.last);
        // The previous and next buttons start hidden; their ids have no case in
        // ToggleClickListener, so their taps reach the default branch.
        lastButton.setVisibility(View.GONE);
        nextButton = (Button) view.findViewById(R.id.next);
        nextButton.setVisibility(View.GONE);
        resultImage = (ImageView) view.findViewById(R.id.right_or_wrong);
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl);

    }

    private void setListeners() {
        showAnswerButton.setOnClickListener(new ToggleClickListener());
        showAnalysisButton.setOnClickListener(new ToggleClickListener());
        lastButton.setOnClickListener(new ToggleClickListener());
        nextButton.setOnClickListener(new ToggleClickListener());
    }

    /**
     * Resets the toggles and the grading state, fills the texts and sets up the option list for
     * the question type.
     */
    private void showQuestion() {
        answerState = 0;
        showAnswerButton.setText(getString(R.string.answer));
        showAnalysisButton.setText(getString(R.string.analysis));
        answerLayout.setVisibility(View.GONE);
        analysisText.setVisibility(View.GONE);
        resultImage.setVisibility(View.GONE);

        // Type codes "1" to "4" each have a case. Any other code leaves typeName and the adapters
        // unset, and a null type throws NullPointerException at the String switch.
        questionType = question.getType();

        // Indents with three tabs and prefixes the number, e.g. queNumber 3 gives "\t\t\t3. "
        // followed by the subject.
        questionText.setText("\t\t\t" + String.valueOf(queNumber) + ". " + question.getSubject());
        trueAnswerText.setText(question.getAnswer());
        analysisText.setText(question.getAnalysis());

        switch (questionType) {
            case "1":
                typeName = "单项选择题";
                prepareOptions();//添加选项
                singleAdapter = new SingleSelectAdapter(getActivity(),
                        optionList);
                readList.setAdapter(singleAdapter);
                break;
            case "2":
                typeName = "多项选择题";
                prepareOptions();//添加选项
                multiAdapter = new MultiSelectAdapter(getActivity(), optionList);
                readList.setAdapter(multiAdapter);
                break;
            case "3":
                typeName = "填空题";
                // Fill-in and short-answer types have no options, so the option list is hidden and
                // only the answer and analysis toggles remain.
                showAnswerButton.setVisibility(View.VISIBLE);
                showAnalysisButton.setVisibility(View.VISIBLE);
                readList.setVisibility(View.GONE);
                break;
            case "4":
                typeName = "简答题";
                showAnswerButton.setVisibility(View.VISIBLE);
                showAnalysisButton.setVisibility(View.VISIBLE);
                readList.setVisibility(View.GONE);
                break;
        }
        // setupToolbar assigns menuText, so it must run before the getMenuText calls below.
        setupToolbar(rootView, typeName, R.id.toolbar);
        // Runs for every question type, including the types without options.
        parseAnswer(question);

        // The menu label doubles as the open/closed state, and the click handler branches on its
        // current text.
        getMenuText().setText(getString(R.string.openContent));
        getMenuText().setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB_MR2)
            @Override
            public void onClick(View v) {
                transaction = getActivity()
                        .getFragmentManager().beginTransaction();
                if (getMenuText().getText().toString().equals(getString(R.string.openContent))) {
                    // A new ContentFragment is made on each open and kept in contentFragment so
                    // the close branch can remove that same instance.
                    contentFragment = ContentFragment.newInstance(level);
                    // The custom animation call is made only on API level 12 (HONEYCOMB_MR1) or
                    // higher.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        transaction.setCustomAnimations(R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit, R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit);
                    }
                    contentLayout.setVisibility(View.VISIBLE);
                    transaction.add(R.id.rl, contentFragment).commit();
                    int width = TikuUtil.getScreenWidth(getActivity());
                    // The panel is as wide as the screen and two thirds as tall, e.g. a width of
                    // 1080 gives a height of 720.
                    int height = width * 2 / 3;
                    ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                    layoutParams.height = height;
                    layoutParams.width = width;

                    contentLayout.setLayoutParams(layoutParams);
                    getMenuText().setText(getString(R.string.closeContent));
                } else if (getMenuText().getText().toString().equals(getString(R.string.closeContent))) {

                    // Removes the instance stored by the open branch; the closeContent label only
                    // appears after an open, so contentFragment is set by then.
                    transaction.remove(contentFragment).commit();
                    contentLayout.setVisibility(View.GONE);
                    getMenuText().setText(getString(R.string.openContent));
                }
            }
        });
    }

    /**
     * 保存当前的fragment状态，以便在fragment重建时调用；
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores level under the key "level".
        outState.putInt("level", level);
    }

    /**
     * 解析答案索引
     */
    private void parseAnswer(Question question) {
        // Maps each lowercase letter a to h onto 0 to 7 in answer order, so "b","d" gives [1, 3].
        // Any other token leaves answerIndex at its previous value and adds that value again. The
        // empty list made here is replaced by the list from splitToList.
        List<String> answerList = new ArrayList<>();
        // Cleared first so that indexes from an earlier parse do not pile up.
        answerIndexes.clear();
        answerList = TikuUtil.splitToList(question.getAnswer());
        for (String answer : answerList) {
            switch (answer) {
                case "a":
                    answerIndex = 0;
                    break;
                case "b":
                    answerIndex = 1;
                    break;
                case "c":
                    answerIndex = 2;
                    break;
                case "d":
                    answerIndex = 3;
                    break;
                case "e":
                    answerIndex = 4;
                    break;
                case "f":
                    answerIndex = 5;
                    break;
                case "g":
                    answerIndex = 6;
                    break;
                case "h":
                    answerIndex = 7;
                    break;
            }
            answerIndexes.add(answerIndex);
        }

    }

    /**
     * 组装所有选项
     */
    private void prepareOptions() {
        // Adds options A to H in order and skips null ones, so a list position matches its letter
        // index only while no earlier option is null; with A, B and D set and C null, D sits at
        // position 2.
        readList.setVisibility(View.VISIBLE);
        readList.setFocusable(false);
        showAnswerButton.setVisibility(View.VISIBLE);
        showAnalysisButton.setVisibility(View.VISIBLE);
        optionList = new ArrayList<>();
        if (question.getA() != null) {
            optionList.add(question.getA());
        }
        if (question.getB() != null) {
            optionList.add(question.getB());
        }
        if (question.getC() != null) {
            optionList.add(question.getC());
        }
        if (question.getD() != null) {
            optionList.add(question.getD());
        }
        if (question.getE() != null) {
            optionList.add(question.getE());
        }
        if (question.getF() != null) {
            optionList.add(question.getF());
        }
        if (question.getG() != null) {
            optionList.add(question.getG());
        }
        if (question.getH() != null) {
            optionList.add(question.getH());
        }

    }

    /**
     * 检查答案正确性
     */
    private void checkAnswer() {
        // Grades only while answerState is 0 and only choice types 1 and 2, so repeated taps, or
        // questions of types 3 and 4, change nothing.
        if (answerState == 0) {
            if (question.getType().equals("1") || question.getType().equals("2")) {
                answerState = 1;
                resultImage.setVisibility(View.VISIBLE);
                int selectedCount = 0;
                if (question.getType().equals("1")) {
                    // For a single-letter answer such as "c", answerIndex is 2. The result map's
                    // true key holds the first correct position either way, so the adapter can
                    // mark it.
                    if (singleAdapter.getSelectedPosition() == answerIndex) {
                        singleAdapter.getResultMap().put(true,
                                answerIndexes.get(0));
                        resultImage.setImageResource(R.drawable.answertrue);
                    } else {
                        singleAdapter.getResultMap().put(true,
                                answerIndexes.get(0));
                        // The chosen option is marked under key false when one was chosen.
                        if (singleAdapter.getSelectedPosition() > -1)
                            singleAdapter.getResultMap().put(false,
                                    singleAdapter.getSelectedPosition());
                        resultImage.setImageResource(R.drawable.answerwrong);
                        // Stores readContent, not question, and only when a parent name was passed
                        // in.
                        if (!parentName.equals("")) {
                            errorStore.insertQuestion(readContent, parentName);
                        }

                    }
                    // Redraws the list so the adapter can show the marks placed in its result map.
                    singleAdapter.notifyDataSetChanged();

                } else if (question.getType().equals("2")) {

                    for (int correctIndex : answerIndexes) {
                        // The result map's keys are the correct positions, so its size is the
                        // number of correct options.
                        multiAdapter.getResultMap().put(correctIndex, true);
                    }
                    // selectedCount counts the selected options. A selection outside resultMap
                    // shows the wrong image, stores the question and ends the loop at once.
                    for (int key : multiAdapter.getSelectedMap().keySet()) {
                        if (multiAdapter.getSelectedMap().get(key)) {
                            selectedCount++;
                            if (!multiAdapter.getResultMap().containsKey(key)) {
                                resultImage.setImageResource(R.drawable.answerwrong);
                                if (!parentName.equals("")) {
                                    errorStore.insertQuestion(readContent, parentName);
                                }
                                break;
                            }
                        }
                        // The final tally runs at the entry whose key equals the selected map's
                        // size minus one. For example, correct {0, 2}, keys 0 to 3 and selections
                        // 0 and 2 give selectedCount 2, which equals the result map size 2, so the
                        // right image shows. If a wrong selection hits the break first, this tally
                        // does not run.
                        if (key == multiAdapter.getSelectedMap().size() - 1) {

                            if (selectedCount == multiAdapter.getResultMap().size()) {

                                resultImage.setImageResource(R.drawable.answertrue);
                            } else {

                                resultImage.setImageResource(R.drawable.answerwrong);
                                if (!parentName.equals("")) {
                                    errorStore.insertQuestion(readContent, parentName);
                                }
                            }
                        }

                    }
                    multiAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * One listener class serves all four buttons and dispatches by view id; each toggle reads its
     * own label to decide whether to open or close.
     */
    private class ToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.show_answer:
                    // Runs on every tap of the answer toggle, closing taps included; answerState
                    // keeps the grading to the first tap.
                    checkAnswer();
                    if (showAnswerButton.getText().toString().equals(getString(R.string.answer))) {
                        answerLayout.setVisibility(View.VISIBLE);
                        showAnswerButton.setText(getString(R.string.close_answer));

                    } else {
                        answerLayout.setVisibility(View.GONE);
                        showAnswerButton.setText(getString(R.string.answer));
                    }
                    break;

                case R.id.show_analysis:
                    if (showAnalysisButton.getText().toString().equals(
                            getString(R.string.analysis))) {
                        analysisText.setVisibility(View.VISIBLE);
                        showAnalysisButton.setText(getString(R.string.close_analysis));

                    } else {
                        analysisText.setVisibility(View.GONE);
                        showAnalysisButton.setText(getString(R.string.analysis));
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 阅读文章内容界面
     */
    public static class ContentFragment extends Fragment {

        /**
         * Stores num in the arguments; onCreateView does not read it.
         */
        static ContentFragment newInstance(int num) {
            ContentFragment readContentFragment = new ContentFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("num", num);
            readContentFragment.setArguments(bundle);
            return readContentFragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_read_content, container, false);
            FontTextView contentText = (FontTextView) view.findViewById(R.id.content);
            // Reads the static readContent set by the enclosing fragment's onCreateView, so that
            // field must be non-null before this view is built.
            contentText.setText(readContent.getSubject());
            return view;
        }
    }
}
