/*
 * Shows one question from the serialized Question in the fragment's arguments, numbered by the int
 * that newInstance stores, and lets the user reveal its answer and analysis. onCreateView binds
 * the views and the two toggle listeners, then renderQuestion builds a layout from the type
 * string. Types "1" and "2" get an option list with a single- or multi-select adapter, types "3"
 * and "4" show only the toggles, and type "5" lists sub-questions through a reading adapter.
 * parseAnswer turns the answer letters into option indices, and markAnswer compares them with the
 * adapter's selection when the answer toggle is tapped.
 */
package com.evvizo.tiku.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.MultiSelectAdapter;
import com.evvizo.tiku.adapter.ReadAdapter;
import com.evvizo.tiku.adapter.SingleSelectAdapter;
import com.evvizo.tiku.database.QuestionDbHelper;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.ListviewForScrollview;

import java.util.ArrayList;
import java.util.List;

public class TopAnswerFragment extends BaseFragment {

    /**
     * Bundle keys that newInstance writes and onCreateView reads back, so both sides must keep
     * using the same constants.
     */
    public static final String QUESTIONS_KEY = "questions";
    public static final String QUE_NUM_KEY = "que_num";
    private ListviewForScrollview optionList;
    private SingleSelectAdapter singleChoiceAdapter;
    private List<String> options;
    private MultiSelectAdapter multiChoiceAdapter;
    private Question question;
    private List<Question> subQuestions;
    private ReadAdapter readingAdapter;
    private LinearLayout answerLayout;
    private FontTextView analysisText;
    private int questionNumber;
    private ImageView resultIcon;
    /**
     * Zero-based indices of the correct options. parseAnswer rebuilds this list on every render.
     */
    private List<Integer> answerIndices = new ArrayList<>();
    /**
     * Holds the index of the last answer letter parseAnswer matched, not the user's choice. For a
     * single-choice question this is the correct option, and markAnswer compares the selected
     * position against it.
     */
    private int selectedIndex;
    private String questionType;
    private FontTextView questionText;
    private FontTextView trueAnswerText;
    private FontTextView analysisToggle;
    private FontTextView answerToggle;

    // 1 once the choice question has been marked
    private int answered = 0;
    private View rootView;
    private String typeName;

    /**
     * The question and its number travel in the arguments bundle rather than in fields, because
     * arguments are kept when the fragment is recreated.
     */
    public static TopAnswerFragment newInstance(Question question,int queNum){
        Bundle bundle = new Bundle();
        bundle.putSerializable(QUESTIONS_KEY,question);
        bundle.putInt(QUE_NUM_KEY,queNum);
        TopAnswerFragment queFragment = new TopAnswerFragment();
        queFragment.setArguments(bundle);
        return queFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_top_answer, container, false);
        bindViews(rootView);
        bindClickListeners();
        // Arguments are read after the views are bound and before renderQuestion, which needs both
        // the question and the views.
        question = (Question) getArguments().getSerializable(QUESTIONS_KEY);
        questionNumber = getArguments().getInt(QUE_NUM_KEY);
        renderQuestion();

        return rootView;
    }

    private void bindClickListeners() {
        answerToggle.setOnClickListener(new AnswerToggleListener());
        analysisToggle.setOnClickListener(new AnswerToggleListener());
    }

    private void bindViews(View rootView) {
        questionText = (FontTextView) rootView.findViewById(R.id.text_que);
        trueAnswerText = (FontTextView) rootView.findViewById(R.id.true_answer);
        analysisText = (FontTextView) rootView.findViewById(R.id.text_analysis);
        analysisToggle = (FontTextView) rootView.findViewById(R.id.show_analysis);
        answerToggle = (FontTextView) rootView.findViewById(R.id.show_answer);
        answerLayout = (LinearLayout) rootView.findViewById(R.id.answer);
        optionList = (ListviewForScrollview) rootView.findViewById(R.id.read);
        resultIcon = (ImageView) rootView.findViewById(R.id.right_or_wrong);
    }

    private void renderQuestion() {
        // Resetting the flag lets a fresh render be marked again by markAnswer.
        answered = 0;

        // Toggle labels are reset together with the collapsed views, because the click listener
        // decides between show and hide by comparing the current label text.
        answerToggle.setText(getString(R.string.answer));
        analysisToggle.setText(getString(R.string.analysis));

        answerLayout.setVisibility(View.GONE);
        analysisText.setVisibility(View.GONE);
        resultIcon.setVisibility(View.GONE);

        questionType = question.getType();
        // Three tabs, then the number and the subject. For example, number 3 gives "\t\t\t3. "
        // followed by the subject.
        questionText.setText("\t\t\t" + String.valueOf(questionNumber) + ". " + question.getSubject());
        trueAnswerText.setText(question.getAnswer());
        analysisText.setText(question.getAnalysis());

        // A type string outside "1" to "5" matches no case, so typeName stays as it was (null on
        // the first render) and the views keep their inflated visibility.
        switch (questionType) {
            case "1":
                typeName = "单项选择题";
                buildOptions();
                singleChoiceAdapter = new SingleSelectAdapter(getActivity(), options);
                optionList.setAdapter(singleChoiceAdapter);
                break;
            case "2":
                typeName = "多项选择题";
                buildOptions();
                multiChoiceAdapter = new MultiSelectAdapter(getActivity(), options);
                optionList.setAdapter(multiChoiceAdapter);
                break;
            case "3":
                typeName = "填空题";
                answerToggle.setVisibility(View.VISIBLE);
                analysisToggle.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                break;
            case "4":
                typeName = "简答题";
                answerToggle.setVisibility(View.VISIBLE);
                analysisToggle.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                break;
            case "5":
                typeName = "阅读题";
                optionList.setVisibility(View.VISIBLE);
                answerToggle.setVisibility(View.GONE);
                analysisToggle.setVisibility(View.GONE);
                // If the reading question has no sub-questions attached, they are loaded from the
                // database named by the parent abbreviation, using this question's id.
                if (question.getSubjs() == null) {
                    QuestionDbHelper dbHelper = new QuestionDbHelper(getActivity(), question.getParentAbb());
                    subQuestions = dbHelper.queryListById(question.getId());
                    readingAdapter = new ReadAdapter(getActivity(), subQuestions, question,"");
                    optionList.setAdapter(readingAdapter);
                } else {
                    readingAdapter = new ReadAdapter(getActivity(), question.getSubjs(), question,"");
                    optionList.setAdapter(readingAdapter);
                }
                break;
        }
        setupToolbar(rootView,typeName,R.id.toolbar);
        // Runs for every type, not only the choice types, so answerIndices always mirrors the
        // current answer text.
        parseAnswer(question);
    }

    // Maps the answer letters "a".."h" to option indices 0..7
    private void parseAnswer(Question question) {
        List<String> answers = new ArrayList<>();
        // The list is a field that lives across renders, so it is emptied before refilling.
        answerIndices.clear();
        // Each token maps to one index. For example, tokens "a" and "c" give [0, 2] and leave
        // selectedIndex at 2. A token outside a to h matches no case, but the index held before is
        // still added, so tokens "b" and "z" give [1, 1].
        answers = TikuUtil.splitToList(question.getAnswer());
        for (String answer : answers) {
            switch (answer) {
                case "a":
                    selectedIndex = 0;
                    break;
                case "b":
                    selectedIndex = 1;
                    break;
                case "c":
                    selectedIndex = 2;
                    break;
                case "d":
                    selectedIndex = 3;
                    break;
                case "e":
                    selectedIndex = 4;
                    break;
                case "f":
                    selectedIndex = 5;
                    break;
                case "g":
                    selectedIndex = 6;
                    break;
                case "h":
                    selectedIndex = 7;
                    break;
                default:
                    break;
            }
            answerIndices.add(selectedIndex);
        }
    }

    /**
     * Adds options A to H in order, skipping null or empty ones. List positions line up with the
     * answer letters only while the filled options run from A without gaps: with C empty, D lands
     * at position 2 while "d" maps to 3.
     */
    private void buildOptions() {
        optionList.setVisibility(View.VISIBLE);
        optionList.setFocusable(false);
        answerToggle.setVisibility(View.VISIBLE);
        analysisToggle.setVisibility(View.VISIBLE);
        options = new ArrayList<>();

        if (question.getA() != null && !question.getA().equals("")) {

            options.add(question.getA());
        }

        if (question.getB() != null && !question.getB().equals("")) {
            options.add(question.getB());
        }

        if (question.getC() != null && !question.getC().equals("")) {
            options.add(question.getC());
        }

        if (question.getD() != null && !question.getD().equals("")) {
            options.add(question.getD());
        }

        if (question.getE() != null && !question.getE().equals("")) {
            options.add(question.getE());
        }

        if (question.getF() != null && !question.getF().equals("")) {
            options.add(question.getF());
        }

        if (question.getG() != null && !question.getG().equals("")) {
            options.add(question.getG());
        }

        if (question.getH() != null && !question.getH().equals("")) {
            options.add(question.getH());
        }
    }

    /**
     * Called on every tap of the answer toggle. The answered flag and the type check limit marking
     * to one pass per render, and only for types "1" and "2".
     */
    private void markAnswer() {
        if (answered == 0) {
            if (question.getType().equals("1") || question.getType().equals("2")) {
                answered = 1;
                resultIcon.setVisibility(View.VISIBLE);

                if (question.getType().equals("1")) {
                    // The result map is keyed by Boolean. true holds the correct index, and false
                    // holds the user's wrong pick, so it carries at most one of each.
                    if (singleChoiceAdapter.getSelectedPosition() == selectedIndex) {
                        singleChoiceAdapter.getResultMap().put(true,answerIndices.get(0));
                        resultIcon.setImageResource(R.drawable.answertrue);
                    } else {
                        singleChoiceAdapter.getResultMap().put(true, answerIndices.get(0));
                        // A position of -1 means nothing was selected. Then only the correct
                        // option is recorded.
                        if(singleChoiceAdapter.getSelectedPosition()>-1){
                            singleChoiceAdapter.getResultMap().put(false, singleChoiceAdapter.getSelectedPosition());
                        }
                        resultIcon.setImageResource(R.drawable.answerwrong);

                    }
                    // Redraws the rows so the adapter can show the marks from its result map.
                    singleChoiceAdapter.notifyDataSetChanged();

                } else if (question.getType().equals("2")) {
                    int selectedCount = 0;

                    // Every correct index is put in with the value true, so the map's size is the
                    // number of distinct correct options. Duplicate letters collapse into one
                    // entry.
                    for(int index: answerIndices){
                        multiChoiceAdapter.getResultMap().put(index,true);
                    }


                    // selectedCount counts the selected options. Any selected option missing from
                    // the result map marks the answer wrong at once.
                    for(int key : multiChoiceAdapter.getSelectedMap().keySet()){
                        if(multiChoiceAdapter.getSelectedMap().get(key)) {
                            selectedCount++;
                            if (!multiChoiceAdapter.getResultMap().containsKey(key)) {
                                resultIcon.setImageResource(R.drawable.answerwrong);
                                break;
                            }
                        }
                        // The final verdict is made at the key equal to the selected map's size
                        // minus one. It relies on keys running 0..n-1 with that key reached last.
                        // For example, with correct [0, 2], four options and 0 and 2 selected, the
                        // count is 2 at key 3 and matches the 2 correct entries, so the true icon
                        // shows.
                        if(key == multiChoiceAdapter.getSelectedMap().size()-1){
                            if(selectedCount == multiChoiceAdapter.getResultMap().size())
                                resultIcon.setImageResource(R.drawable.answertrue);
                            else
                                resultIcon.setImageResource(R.drawable.answerwrong);
                        }
                    }
                    multiChoiceAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both toggles and tells them apart by view id. The state of each toggle
     * is its current label, compared with the string resource.
     */
    private class AnswerToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.show_answer:
                    // Marking runs before the toggle flips, on both opening and closing. The
                    // answered flag makes only the first tap count.
                    markAnswer();
                    if (answerToggle.getText().toString().equals(getString(R.string.answer))) {
                        answerLayout.setVisibility(View.VISIBLE);
                        answerToggle.setText(getString(R.string.close_answer));
                    } else {
                        answerLayout.setVisibility(View.GONE);
                        answerToggle.setText(getString(R.string.answer));
                    }
                    break;
                case R.id.show_analysis:
                    if (analysisToggle.getText().toString().equals(getString(R.string.analysis))) {
                        analysisText.setVisibility(View.VISIBLE);
                        analysisToggle.setText(getString(R.string.close_analysis));
                    } else {
                        analysisText.setVisibility(View.GONE);
                        analysisToggle.setText(getString(R.string.analysis));
                    }
                    break;
            }
        }
    }
}
