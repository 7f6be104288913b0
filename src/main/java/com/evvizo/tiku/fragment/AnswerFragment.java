package com.evvizo.tiku.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvizo.tiku.ApiManager;
import com.evvizo.tiku.R;
import com.evvizo.tiku.adapter.MultiSelectAdapter;
import com.evvizo.tiku.adapter.ReadAdapter;
import com.evvizo.tiku.adapter.SingleSelectAdapter;
import com.evvizo.tiku.database.QuestionDatabaseHelper;
import com.evvizo.tiku.database.QuestionDatabaseHelper2;
import com.evvizo.tiku.database.QuestionDbHelper;
import com.evvizo.tiku.net.CommonUtils;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.ChangeResult;
import com.evvizo.tiku.model.ErrorResult;
import com.evvizo.tiku.model.NewSubj;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.model.SubjResult;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.BitmapLoader;
import com.evvizo.tiku.until.PrefsHelper;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.callback.CountCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.widget.FontButton;
import com.evvizo.tiku.widget.FontTextView;
import com.evvizo.tiku.widget.ListviewForScrollview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be created through newInstance, because onCreateView and rebuildQuestionList read the
 * directory map, question data and page from the arguments bundle. The per-type lists stay the
 * source of truth and the flat questions list is rebuilt from them whenever server data adds
 * questions.
 */
public class AnswerFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreateView, rebuildQuestionList
     * and saveProgress, which read them.
     */
    public static final String KEY_QUESTIONS = "questions";
    public static final String KEY_IDENTIFIER = "identifier";
    public static final String KEY_DIRECTORY_MAPS = "directory_maps";
    public static final String KEY_QUESTION_DATA = "question_data";
    public static final String KEY_PAGE = "page";
    public static final String KEY_DIRECTORY = "directory";

    private View rootView;
    private AlertDialog resultDialog;
    private Window resultWindow;
    private Button rightButton;
    private FontButton lastButton;
    private FontButton nextButton;
    private FontButton collectButton;
    private Button wrongButton;
    private ListviewForScrollview optionList;
    private ScrollView scrollView;
    private ImageView resultImage;
    private ImageView divideImage;
    private LinearLayout answerLayout;
    private RelativeLayout shortAnswerLayout;

    private FontTextView questionText;
    private FontTextView trueAnswerText;
    private FontTextView analysisText;
    private FontTextView showAnswerText;
    private FontTextView showAnalysisText;
    /**
     * Option position 0 to 7 of the last letter matched by parseAnswerIndexes; showAnswer compares
     * the single-choice selection with it.
     */
    private int answerIndex;
    /**
     * Type string of the question last passed to displayQuestion, so the navigation handlers read
     * the type of the question being left, not the one being moved to.
     */
    private String questionType;
    private List<String> options;
    /**
     * Maps type numbers 1 to 5 to the questions of that type; it is only a staging copy and is
     * empty once onCreateView has filled the per-type lists.
     */
    private Map<Integer, List<Question>> directoryMaps;
    /**
     * Short key derived from the question-data argument; it names the per-bank stores and tags
     * rows written to the shared wrong and collect stores.
     */
    private String questionData;
    private QuestionDatabaseHelper wrongQuestionStore;
    private QuestionDatabaseHelper collectQuestionStore;
    private QuestionDbHelper readingStore;
    private QuestionDatabaseHelper2 questionStore;
    /**
     * Position in questions of the question being shown. The navigation buttons change it before
     * the next question is fetched, so the dialog handlers reach the question just left at
     * currentIndex + 1 or currentIndex - 1.
     */
    private int currentIndex = 0;
    /**
     * Holds the correct option positions parsed from the current question's answer, not the user's
     * choices; showAnswer writes them into the adapters' result maps.
     */
    private List<Integer> selectedIndexes = new ArrayList<>();
    private ReadAdapter readingAdapter;
    private MultiSelectAdapter multiChoiceAdapter;
    private SingleSelectAdapter singleChoiceAdapter;

    /**
     * Either "last" or "next", set just before showResultDialog so the dialog buttons know which
     * way the user was moving.
     */
    private String navigation;

    /**
     * Types 1 to 5 concatenated in that order, so all questions of a lower type come before any of
     * a higher type; checkLastQuestion relies on this grouping.
     */
    private List<Question> questions = new ArrayList<>();
    private List<Question> type1Questions = new ArrayList<>();
    private List<Question> type2Questions = new ArrayList<>();
    private List<Question> type3Questions = new ArrayList<>();
    private List<Question> type4Questions = new ArrayList<>();
    private List<Question> type5Questions = new ArrayList<>();
    /**
     * Batch collected by the latest appendNewSubjects call, later inserted into questionStore as
     * one unit.
     */
    private List<Question> newQuestions = new ArrayList<>();
    /**
     * Underscore-joined list of the types that come before the first question's type, built once
     * in showCurrentQuestion and passed along to handleChangeResult.
     */
    private String typePath = "";
    /**
     * Toolbar title for the type being shown, set in displayQuestion's switch.
     */
    private String typeName;
    /**
     * Sub-questions of the reading question being shown, loaded from readingStore by the parent's
     * id.
     */
    private List<Question> subQuestions;

    /**
     * The cast requires the map to be Serializable at runtime; page is unboxed by putLong, so a
     * null page throws NullPointerException here.
     */
    public static AnswerFragment newInstance(Map<Integer, List<Question>> maps, String questionData, String directoryData,
                                             long identifier, Long page) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_DIRECTORY_MAPS, (Serializable) maps);
        args.putString(KEY_QUESTION_DATA, questionData);
        args.putString(KEY_DIRECTORY, directoryData);
        args.putLong(KEY_IDENTIFIER, identifier);
        args.putLong(KEY_PAGE, page);
        AnswerFragment fragment = new AnswerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // appConfig and bitmapLoader are singletons fetched before any question is shown, because
        // showAnswer uses bitmapLoader for the result image.
        rootView = inflater.inflate(R.layout.fragment_answerque, container, false);
        appConfig = PrefsHelper.getInstance();
        bitmapLoader = BitmapLoader.getInstance();
        bindViews(rootView);
        // Only keys 1 to 5 are read from this map. It is a copy, so clearing it below leaves the
        // map in the arguments whole for a recreated fragment.
        directoryMaps = new HashMap<>((Map<Integer, List<Question>>) getArguments().getSerializable(KEY_DIRECTORY_MAPS));
        String data = getArguments().getString(KEY_QUESTION_DATA);
        // The full argument string is still read again in saveProgress; only the derived
        // questionData is used to name the stores.
        questionData = TikuUtil.getLastUnderscoreSegment(data);
        // The wrong and collect stores are shared across banks, which is why every insert into
        // them passes questionData as well.
        wrongQuestionStore = new QuestionDatabaseHelper(getActivity(), "errorsubj");
        collectQuestionStore = new QuestionDatabaseHelper(getActivity(), "collect");
        // questionStore holds the bank's questions and their done flags; readingStore holds the
        // sub-questions of reading questions, both keyed by questionData.
        questionStore = new QuestionDatabaseHelper2(getActivity(), questionData);
        readingStore = new QuestionDbHelper(getActivity(), questionData);
        if (directoryMaps.get(1) != null) {
            type1Questions.addAll(directoryMaps.get(1));
        }
        if (directoryMaps.get(2) != null) {
            type2Questions.addAll(directoryMaps.get(2));
        }
        if (directoryMaps.get(3) != null) {
            type3Questions.addAll(directoryMaps.get(3));
        }
        if (directoryMaps.get(4) != null) {
            type4Questions.addAll(directoryMaps.get(4));
        }
        if (directoryMaps.get(5) != null) {
            type5Questions.addAll(directoryMaps.get(5));
        }
        // The per-type lists now hold their own copies of the entries, so the copied map is
        // emptied after they are taken.
        directoryMaps.clear();
        // Order matters: rebuildQuestionList sets currentIndex, which showCurrentQuestion reads,
        // and the listeners are bound only once the views hold a question.
        rebuildQuestionList();
        showCurrentQuestion();
        bindClickListeners();
        return rootView;
    }

    /**
     * Looks up every view the fragment updates later, so it must run before any display or
     * listener code touches these fields.
     */
    private void bindViews(View view) {
        questionText = (FontTextView) view.findViewById(R.id.text_que);
        trueAnswerText = (FontTextView) view.findViewById(R.id.true_answer);
        analysisText = (FontTextView) view.findViewById(R.id.text_analysis);
        showAnalysisText = (FontTextView) view.findViewById(R.id.show_analysis);
        showAnswerText = (FontTextView) view.findViewById(R.id.show_answer);
        answerLayout = (LinearLayout) view.findViewById(R.id.answer);
        optionList = (ListviewForScrollview) view.findViewById(R.id.read);
        lastButton = (FontButton) view.findViewById(R.id.last);
        nextButton = (FontButton) view.findViewById(R.id.next);
        collectButton = (FontButton) view.findViewById(R.id.collect);
        resultImage = (ImageView) view.findViewById(R.id.right_or_wrong);
        shortAnswerLayout = (RelativeLayout) view.findViewById(R.id.jianda);
        divideImage = (ImageView) view.findViewById(R.id.divide);
        scrollView = (ScrollView) view.findViewById(R.id.scroll);
    }

    /**
     * Rebuilds the flat list from the five per-type lists and resets currentIndex from the page
     * argument. Because each call resets currentIndex, a rebuild after new questions arrive is
     * followed by fetchCurrentQuestion showing the question at that page position.
     */
    private void rebuildQuestionList() {
        questions.clear();

        if (type1Questions != null) {
            questions.addAll(type1Questions);
        }
        if (type2Questions != null) {
            questions.addAll(type2Questions);
        }
        if (type3Questions != null) {
            questions.addAll(type3Questions);
        }
        if (type4Questions != null) {
            questions.addAll(type4Questions);
        }
        if (type5Questions != null) {
            questions.addAll(type5Questions);
        }
        // The page argument is clamped to a valid position, e.g. page 7 with 5 questions falls
        // back to 0, while page 3 with 5 questions shows the fourth question.
        int page = (int) getArguments().getLong(KEY_PAGE);
        Log.e("iiiii", String.valueOf(page));
        if (page < questions.size()) {
            currentIndex = page;
        } else {
            currentIndex = 0;
        }

        // Logs the identifier of each question in the rebuilt list, one per line.
        if (questions != null) {
            for (Question question : questions) {
                Log.e("ques", String.valueOf(question.getIdentifier()));
            }
        }
    }

    /**
     * Each view gets its own listener instance, but all instances dispatch on the clicked view's
     * id, so one class serves every button.
     */
    private void bindClickListeners() {
        showAnswerText.setOnClickListener(new ButtonClickListener());
        showAnalysisText.setOnClickListener(new ButtonClickListener());
        lastButton.setOnClickListener(new ButtonClickListener());
        nextButton.setOnClickListener(new ButtonClickListener());
        collectButton.setOnClickListener(new ButtonClickListener());
    }

    /**
     * Chooses the server request for the current question; at least one question is required,
     * since questions.get throws on an empty list.
     */
    private void showCurrentQuestion() {
        Question question = questions.get(currentIndex);
        // Only the first question, when its type is above 1, asks the server for the types that
        // come before it; every other position goes through fetchSubjectResult.
        if (currentIndex == 0) {
            if (!question.getType().equals("1")) {
                // Collects all types before the first question's type, e.g. "1_2" for type 3
                for (int type = Integer.parseInt(question.getType()); type > 1; type--) {
                    typePath = "_" + String.valueOf(type - 1) + typePath;
                }
                // Drops the leading underscore left by the loop, turning "_1_2" into "1_2".
                typePath = typePath.substring(1, typePath.length());
                // typePath is also kept in the field because handleSubjectResult passes it on to
                // handleChangeResult later.
                requestSubjectByType(typePath, question);
            } else {
                fetchSubjectResult(question);
            }
        } else {
            fetchSubjectResult(question);
        }
    }

    /**
     * Preferences helper fetched in onCreateView.
     */
    private PrefsHelper appConfig;

    // "1" when the current question is the last one of its type
    private String lastFlag = "0";

    /**
     * Last result image loaded by showAnswer; replaced on every grading.
     */
    private Bitmap currentBitmap;
    private BitmapLoader bitmapLoader;

    /**
     * Final step of every request path: it marks the current question as done in questionStore,
     * counts the done questions asynchronously to save progress, and displays the question without
     * waiting for that count.
     */
    private void fetchCurrentQuestion() {
        questionStore.markAsIsed(String.valueOf(questions.get(currentIndex).getIdentifier()));
        questionStore.countIsedQuestions(new CountCallback() {
            @Override
            public void onCount(long count) {
                Log.e("getnum", String.valueOf(count));
                // Constant.indexs picks which entry of TikuUtil.daoList records this bank's
                // progress.
                saveProgress(count, Constant.indexs);
            }
        });
        displayQuestion(questions.get(currentIndex));
    }

    /**
     * Writes the done count and the current list size for this bank into the progress store at
     * position level of TikuUtil.daoList, keyed by the full question-data argument rather than the
     * short questionData.
     */
    public void saveProgress(long doneCount, int level) {
        TikuUtil.daoList.get(level).updateIsedAndNum(getArguments().getString(KEY_QUESTION_DATA), doneCount, questions.size());
    }

    /**
     * Resets the per-question state, sets the navigation buttons, fills the text views, and builds
     * the adapter or panel that matches the question's type before parsing the correct answer.
     */
    private void displayQuestion(Question question) {
        Log.e("pages", String.valueOf(currentIndex));
        // Resetting to 0 lets showAnswer grade the newly shown question once.
        answeredState = 0;
        showAnswerText.setText(getString(R.string.answer));
        showAnalysisText.setText(getString(R.string.analysis));
        // Answer, analysis and result image start hidden on every question, and the toggle labels
        // start at their "show" text so the click handlers' text checks work.
        answerLayout.setVisibility(View.GONE);
        analysisText.setVisibility(View.GONE);
        resultImage.setVisibility(View.GONE);
        // On a one-question list the first branch wins; "next" shows only if a question follows.
        if (currentIndex == 0) {
            lastButton.setVisibility(View.GONE);
            nextButton.setVisibility(questions.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (currentIndex == (questions.size() - 1)) {
            nextButton.setVisibility(View.GONE);
            lastButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            lastButton.setVisibility(View.VISIBLE);
        }
        questionType = question.getType();
        // The number shown is 1-based, e.g. currentIndex 4 shows "5. " before the subject.
        questionText.setText("\t\t\t" + String.valueOf(currentIndex + 1) + ". " + question.getSubject());
        trueAnswerText.setText(question.getAnswer());
        analysisText.setText(question.getAnalysis());

        // A type outside "1" to "5" matches no case, so typeName keeps its previous value and the
        // option and answer views stay as the last question left them.
        switch (questionType) {
            case "1": {
                typeName = "单项选择题";
                fillOptions();
                singleChoiceAdapter = new SingleSelectAdapter(getActivity(), options);
                optionList.setAdapter(singleChoiceAdapter);
            }
            break;
            case "2": {
                typeName = "多项选择题";
                fillOptions();
                multiChoiceAdapter = new MultiSelectAdapter(getActivity(), options);
                optionList.setAdapter(multiChoiceAdapter);
            }
            break;
            case "3": {
                typeName = "填空题";
                showAnswerText.setVisibility(View.VISIBLE);
                showAnalysisText.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                shortAnswerLayout.setVisibility(View.VISIBLE);
                divideImage.setVisibility(View.GONE);
            }
            break;
            case "4": {
                typeName = "简答题";
                showAnswerText.setVisibility(View.VISIBLE);
                showAnalysisText.setVisibility(View.VISIBLE);
                optionList.setVisibility(View.GONE);
                shortAnswerLayout.setVisibility(View.VISIBLE);
                divideImage.setVisibility(View.GONE);
            }
            break;
            case "5": {
                typeName = "阅读题";
                optionList.setVisibility(View.VISIBLE);
                showAnswerText.setVisibility(View.GONE);
                showAnalysisText.setVisibility(View.GONE);
                shortAnswerLayout.setVisibility(View.GONE);
                // A fresh helper is opened on each reading question so subQuestions reflects
                // sub-questions inserted by earlier server replies.
                readingStore = new QuestionDbHelper(getActivity(), questionData);
                subQuestions = readingStore.queryListById(question.getId());
                readingAdapter = new ReadAdapter(getActivity(), subQuestions, question, questionData);
                optionList.setAdapter(readingAdapter);
            }
            break;
        }
        setupToolbar(rootView, typeName, R.id.toolbar);
        // Shows position over total, e.g. "5/12"; the total grows when server replies add
        // questions.
        getMenuText().setText(currentIndex + 1 + "/" + questions.size());
        // Parsing comes last, so selectedIndexes and answerIndex always describe the question just
        // displayed.
        parseAnswerIndexes(question);
    }

    /**
     * Each element of the list returned by TikuUtil.splitToList for the answer is matched against
     * the letters a to h and stored as a position 0 to 7; e.g. a list ["a", "c"] gives
     * selectedIndexes [0, 2] and leaves answerIndex at 2. An element that is not one of these
     * letters adds the previous answerIndex again.
     */
    private void parseAnswerIndexes(Question question) {
        List<Integer> indexes = new ArrayList<>();
        // Cleared first so positions from the previous question never mix with this one.
        selectedIndexes.clear();
        List<String> answers = TikuUtil.splitToList(question.getAnswer());
        for (String answer : answers) {
            switch (answer) {
                case "a": {
                    answerIndex = 0;
                }
                break;
                case "b": {
                    answerIndex = 1;
                }
                break;
                case "c": {
                    answerIndex = 2;
                }
                break;
                case "d": {
                    answerIndex = 3;
                }
                break;
                case "e": {
                    answerIndex = 4;
                }
                break;
                case "f": {
                    answerIndex = 5;
                }
                break;
                case "g": {
                    answerIndex = 6;
                }
                break;
                case "h": {
                    answerIndex = 7;
                }
                break;
            }
            selectedIndexes.add(answerIndex);
        }
        // Re-enables the navigation buttons that the click handlers disabled, so the user cannot
        // move again until a question has been displayed.
        setNavigationEnabled(true);
        // Returns the scroll view near the top for the new question; the plain scroll and the
        // smooth scroll both target y = 20.
        scrollView.scrollTo(0, 20);
        scrollView.smoothScrollTo(0, 20);
    }

    /**
     * Builds the option texts for a single- or multiple-choice question from fields A to H,
     * skipping null or empty ones, and shows the list while hiding the short-answer panel.
     */
    private void fillOptions() {
        optionList.setVisibility(View.VISIBLE);
        optionList.setFocusable(false);
        showAnswerText.setVisibility(View.VISIBLE);
        showAnalysisText.setVisibility(View.VISIBLE);
        shortAnswerLayout.setVisibility(View.GONE);
        Question question = questions.get(currentIndex);
        // A new list is made per question, and the adapters built right after receive it.
        options = new ArrayList<String>();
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
     * Sets both navigation buttons' clickability and, on every call, sets the activity's result
     * code to 2 with no data.
     */
    private void setNavigationEnabled(Boolean flag) {
        lastButton.setClickable(flag);
        nextButton.setClickable(flag);
        getActivity().setResult(2, null);
    }

    /**
     * Shows a dialog that cannot be dismissed by back or outside touch, so the user must press one
     * of its two buttons, whose ids the shared click listener handles.
     */
    private void showResultDialog() {
        resultDialog = new AlertDialog.Builder(getActivity()).create();
        resultDialog.setCancelable(false);
        resultDialog.show();
        resultWindow = resultDialog.getWindow();
        // The layout is set after show, so the dialog's own layout, installed when it is first
        // shown, does not replace it.
        resultWindow.setContentView(R.layout.result_dialog);
        resultDialog.setCancelable(false);
        wrongButton = (Button) resultWindow.findViewById(R.id.wrong);
        rightButton = (Button) resultWindow.findViewById(R.id.right);
        wrongButton.setOnClickListener(new ButtonClickListener());
        rightButton.setOnClickListener(new ButtonClickListener());
    }

    /**
     * 0 while the current question has not been graded, 1 once showAnswer has graded it;
     * displayQuestion resets it.
     */
    private int answeredState = 0;

    /**
     * Grades single- and multiple-choice questions only, and only on the first press of the answer
     * toggle for each displayed question; other types and later presses do nothing here.
     */
    private void showAnswer() {
        switch (answeredState) {
            case 0: {
                Question question = questions.get(currentIndex);
                if (question.getType().equals("1") || question.getType().equals("2")) {
                    // Set before grading, so pressing the answer toggle again only shows or hides
                    // the panel.
                    answeredState = 1;
                    resultImage.setVisibility(View.VISIBLE);
                    if (question.getType().equals("1")) {
                        // Correct when the selected row equals answerIndex, e.g. answer "b" gives
                        // answerIndex 1 and selecting the second row is correct.
                        if (singleChoiceAdapter.getSelectedPosition() == answerIndex) {
                            // The adapter's result map is keyed by Boolean: true maps to the
                            // correct position, false to the user's wrong choice, so the adapter
                            // can mark both rows.
                            singleChoiceAdapter.getResultMap().put(true, selectedIndexes.get(0));
                            currentBitmap = bitmapLoader.loadBitmap(R.drawable.answertrue, getActivity());
                            resultImage.setImageBitmap(currentBitmap);
                        } else {
                            singleChoiceAdapter.getResultMap().put(true, selectedIndexes.get(0));
                            // A selected position of -1 stands for no row chosen, in which case
                            // only the correct row is marked.
                            if (singleChoiceAdapter.getSelectedPosition() > -1) {
                                singleChoiceAdapter.getResultMap().put(false, singleChoiceAdapter.getSelectedPosition());
                            }
                            currentBitmap = bitmapLoader.loadBitmap(R.drawable.answerwrong, getActivity());
                            resultImage.setImageBitmap(currentBitmap);
                            // A wrong or missing single-choice answer is added to the
                            // wrong-question store under this bank.
                            wrongQuestionStore.insertQuestion(questions.get(currentIndex), questionData);
                        }
                        singleChoiceAdapter.notifyDataSetChanged();
                    } else if (question.getType().equals("2")) {
                        Log.e("多选", String.valueOf(question.getId()));
                        // Counts how many options the user selected, for the final comparison with
                        // the number of correct options.
                        int count = 0;
                        // The result map is filled with every correct position first, so a
                        // selected position missing from it means a wrong pick.
                        for (int i : selectedIndexes) {
                            multiChoiceAdapter.getResultMap().put(i, true);
                        }
                        // The first selected position that is not correct marks the answer wrong,
                        // records it and ends the loop before the final check.
                        for (int index : multiChoiceAdapter.getSelectedMap().keySet()) {
                            if (multiChoiceAdapter.getSelectedMap().get(index)) {
                                count++;
                                if (!multiChoiceAdapter.getResultMap().containsKey(index)) {
                                    currentBitmap = bitmapLoader.loadBitmap(R.drawable.answerwrong, getActivity());
                                    resultImage.setImageBitmap(currentBitmap);
                                    wrongQuestionStore.insertQuestion(questions.get(currentIndex), questionData);
                                    break;
                                }
                            }
                            // The final check runs at the key equal to the selected map's size
                            // minus one; e.g. answer "ac" gives two correct positions, and with
                            // rows 0 and 2 selected among four keys the count reaches 2 and
                            // matches, so the answer is right.
                            if (index == multiChoiceAdapter.getSelectedMap().size() - 1) {
                                if (count == multiChoiceAdapter.getResultMap().size()) {
                                    currentBitmap = bitmapLoader.loadBitmap(R.drawable.answertrue, getActivity());
                                    resultImage.setImageBitmap(currentBitmap);
                                } else {
                                    currentBitmap = bitmapLoader.loadBitmap(R.drawable.answerwrong, getActivity());
                                    resultImage.setImageBitmap(currentBitmap);
                                    wrongQuestionStore.insertQuestion(questions.get(currentIndex), questionData);
                                }
                            }
                        }
                        multiChoiceAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
    }

    /**
     * Asks the server whether the current question changed and, when it ends its type, for
     * questions of types that are not loaded yet; every reply goes to handleSubjectResult.
     */
    private void fetchSubjectResult(Question question) {
        // lastFlag persists between questions, so it is reset before checkLastQuestion sets it for
        // this question; the server receives it with the request.
        lastFlag = "0";
        Response.Listener<SubjResult> subjectListener = new Response.Listener<SubjResult>() {
            @Override
            public void onResponse(SubjResult result) {
                handleSubjectResult(result, question);
            }
        };
        checkLastQuestion(question);
        // Type 5 questions, and types below 5 whose next question is the same or the following
        // type, only ask about the question itself.
        if (Integer.valueOf(question.getType()) < 5) {
            // On the last loaded question every later type is requested, e.g. a type 3 question
            // sends "4_5_6".
            if (currentIndex + 1 == questions.size()) {
                // Request every type after the current one, up to type 6
                String laterTypes = "";
                int type = Integer.parseInt(question.getType());
                while (type < 6) {
                    type++;
                    laterTypes = laterTypes + "_" + String.valueOf(type);
                }
                laterTypes = laterTypes.substring(1, laterTypes.length());

                ApiManager.getInstance().getConfigStore().updateEmptySubject(
                        laterTypes,
                        String.valueOf(question.getId()),
                        String.valueOf(question.getIdentifier()),
                        String.valueOf(question.getUpdate_date()),
                        lastFlag,
                        createSubjectListener(question),
                        volleyErrorListener,
                        passwordErrorCallback
                );
            } else if ((Integer.valueOf(question.getType()) + 1) < Integer.valueOf(questions.get(currentIndex + 1).getType())) {
                // Request the types missing between the current and the next question
                int type = Integer.parseInt(question.getType());
                // Types skipped between this question and the next are requested, e.g. current
                // type 1 and next type 4 give lastMissingType 3 and the string "2_3".
                int lastMissingType = Integer.parseInt(questions.get(currentIndex + 1).getType()) - 1;
                String missingTypes = "";
                while (type < lastMissingType) {
                    type++;
                    missingTypes = missingTypes + "_" + String.valueOf(type);
                }
                missingTypes = missingTypes.substring(1, missingTypes.length());
                ApiManager.getInstance().getConfigStore().updateEmptySubject(
                        missingTypes,
                        String.valueOf(question.getId()),
                        String.valueOf(question.getIdentifier()),
                        String.valueOf(question.getUpdate_date()),
                        lastFlag,
                        createSubjectListener(question),
                        volleyErrorListener,
                        passwordErrorCallback
                );

            } else {
                // The next question has the same type or the next one, so no missing types are
                // requested.
                ApiManager.getInstance().getConfigStore().updateSubject(
                        String.valueOf(question.getId()),
                        String.valueOf(question.getIdentifier()),
                        String.valueOf(question.getUpdate_date()),
                        lastFlag,
                        subjectListener,
                        volleyErrorListener,
                        passwordErrorCallback
                );
            }
        } else {
            ApiManager.getInstance().getConfigStore().updateSubject(
                    String.valueOf(question.getId()),
                    String.valueOf(question.getIdentifier()),
                    String.valueOf(question.getUpdate_date()),
                    lastFlag,
                    subjectListener,
                    volleyErrorListener,
                    passwordErrorCallback
            );
        }
    }

    /**
     * Acts on a 200 reply by its status: "n" goes to handleChangeResult, "u" first replaces the
     * question with the server's copy, "d" shows the question directly. Other result codes or
     * statuses end here without displaying anything.
     */
    private void handleSubjectResult(SubjResult result, Question question) {
        // A reply arriving after the fragment is detached is dropped, as in volleyErrorListener.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        if (result.getResultcode().equals("200")) {
            if ((result.getResult().getStatus().equals("n"))) {
                handleChangeResult(typePath, result.getResult(), question.getType());
            } else if (result.getResult().getStatus().equals("u")) {
                // Only the first entry of the update list is stored and swapped into questions.
                questionStore.updateQuestion(result.getResult().getUpdate().get(0), new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        List<Question> list = new ArrayList<>();
                        list.addAll(questions);
                        questions.clear();
                        for (Question question : list) {
                            // The updated copy replaces the entry with the same identifier in the
                            // flat list, keeping its position.
                            if (question.getIdentifier() == result.getResult().getUpdate().get(0).getIdentifier()) {
                                questions.add(result.getResult().getUpdate().get(0));
                            } else {
                                questions.add(question);
                            }
                        }
                        handleChangeResult(typePath, result.getResult(), question.getType());
                    }

                    @Override
                    public void onFailure(String message) {
                        Log.e("error", message);
                        ToastUtil.showToast(getActivity(), message);
                    }
                });
            } else if (result.getResult().getStatus().equals("d")) {
                // A "d" status skips any change handling and shows the current question.
                fetchCurrentQuestion();
            }
        }
    }

    /**
     * Sends the types before the first question together with it; types returned in beforetype are
     * merged into the per-type lists before the reply goes through handleSubjectResult.
     */
    private void requestSubjectByType(String preTypePath, Question question) {
        Response.Listener nextListener = new Response.Listener<SubjResult>() {
            @Override
            public void onResponse(SubjResult result) {
                if (result.getResultcode().equals("200")) {
                    // With beforetype present the per-type lists grow, but questions is only
                    // rebuilt once a later step calls rebuildQuestionList.
                    if (result.getResult().getBeforetype() == null) {
                        handleSubjectResult(result, question);
                    } else {
                        appendNewSubjects(result.getResult().getBeforetype());
                        handleSubjectResult(result, question);
                    }
                }
            }
        };
        // The last flag is sent as "0" for this request, and the reply is handled by nextListener
        // rather than handleSubjectResult directly.
        ApiManager.getInstance().getConfigStore().updateFirstSubject(
                preTypePath,
                String.valueOf(question.getId()),
                String.valueOf(question.getIdentifier()),
                String.valueOf(question.getUpdate_date()),
                "0",
                nextListener,
                volleyErrorListener,
                passwordErrorCallback
        );
    }

    /**
     * Builds a listener bound to the given question, used for requests that also fetch missing
     * types.
     */
    private Response.Listener<SubjResult> createSubjectListener(Question question) {
        return new Response.Listener<SubjResult>() {
            @Override
            public void onResponse(SubjResult result) {
                handleSubjectResult(result, question);
            }
        };
    }

    /**
     * When the question ends its type (lastFlag "1"), new questions from the reply are stored
     * before applyChangeResult merges them; otherwise the question is simply shown.
     */
    private void handleChangeResult(String preTypePath, ChangeResult result, String type) {
        if (lastFlag.equals("1")) {
            if (result.getNewsubject() == null) {
                applyChangeResult(preTypePath, false, result, type);
            } else if (result.getNewsubject() != null) {
                // New subjects are saved to questionStore first, and only after that write
                // succeeds does applyChangeResult run; on failure nothing is displayed.
                questionStore.insertQuestions(result.getNewsubject(), new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        applyChangeResult(preTypePath, true, result, type);
                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            } else if (result.getBeforetype() == null) {

            }
        } else if (lastFlag.equals("0")) {
            fetchCurrentQuestion();
        }
    }

    /**
     * Handles four cases from newsub and nexttype: no new subjects and no later types shows the
     * question; later types only are merged, stored, rebuilt and shown; new subjects only go to
     * addQuestionsByType; both store the later types first and then add the new subjects.
     */
    private void applyChangeResult(String preTypePath, Boolean newsub, ChangeResult result, String type) {
        if (!newsub) {
            if (result.getNexttype() == null) {
                fetchCurrentQuestion();
            } else {
                appendNewSubjects(result.getNexttype());
                // The merged later types in newQuestions are stored before the list is rebuilt, so
                // the stored bank and the shown list agree.
                questionStore.insertQuestions(newQuestions, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        rebuildQuestionList();
                        fetchCurrentQuestion();
                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }
        } else {
            if (result.getNexttype() == null) {
                    // New subjects are added to the per-type list named by the current question's
                    // type, not by their own type fields.
                    addQuestionsByType(type, result.getNewsubject());
            } else {
                appendNewSubjects(result.getNexttype());
                questionStore.insertQuestions(newQuestions, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        // Only the type of the last item in the batch is checked. When it is 5,
                        // the sub-questions of every reading item are stored in the reading store.
                        if (newQuestions.get(newQuestions.size() - 1).getType().equals("5")) {
                            // This local list shadows the questions field and only gathers
                            // sub-questions for readingStore.
                            List<Question> questions = new ArrayList<>();
                            for (Question question : newQuestions) {
                                if (question.getType().equals("5")) {
                                    questions.addAll(question.getSubjs());
                                }
                            }
                            readingStore.insertAll(questions, new OperationCallback() {
                                @Override
                                public void onSuccess() {
                                    addQuestionsByType(type, result.getNewsubject());
                                }

                                @Override
                                public void onFailure(String message) {

                                }
                            });
                        } else {
                            addQuestionsByType(type, result.getNewsubject());
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                    }
                });
            }
        }
    }

    /**
     * Adds each non-null type list of the reply both to its per-type list and to a fresh
     * newQuestions batch. It does not rebuild the flat list, so the caller must call
     * rebuildQuestionList, directly or through addQuestionsByType.
     */
    private void appendNewSubjects(NewSubj newSub) {
        // Cleared so the batch holds only this reply's questions when it is inserted.
        newQuestions.clear();
        if (newSub.getType1() != null) {
            type1Questions.addAll(newSub.getType1());
            newQuestions.addAll(newSub.getType1());
        }
        if (newSub.getType2() != null) {
            type2Questions.addAll(newSub.getType2());
            newQuestions.addAll(newSub.getType2());
        }
        if (newSub.getType3() != null) {
            type3Questions.addAll(newSub.getType3());
            newQuestions.addAll(newSub.getType3());
        }
        if (newSub.getType4() != null) {
            type4Questions.addAll(newSub.getType4());
            newQuestions.addAll(newSub.getType4());
        }
        if (newSub.getType5() != null) {
            type5Questions.addAll(newSub.getType5());
            newQuestions.addAll(newSub.getType5());
        }
    }

    /**
     * Appends the given questions to the per-type list for type, rebuilds the flat list and shows
     * the current question; a type outside "1" to "5" changes nothing and shows nothing.
     */
    private void addQuestionsByType(String type, List<Question> newQuestions) {
        switch (type) {
            case "1": {
                type1Questions.addAll(newQuestions);
                rebuildQuestionList();
                fetchCurrentQuestion();
            }
            break;

            case "2": {
                type2Questions.addAll(newQuestions);
                rebuildQuestionList();
                fetchCurrentQuestion();
            }
            break;

            case "3": {
                type3Questions.addAll(newQuestions);
                rebuildQuestionList();
                fetchCurrentQuestion();
            }
            break;

            case "4": {
                type4Questions.addAll(newQuestions);
                rebuildQuestionList();
                fetchCurrentQuestion();
            }
            break;

            // For reading questions the sub-questions of each new item are stored in readingStore
            // first, and rebuild and display wait until that write succeeds.
            case "5": {
                type5Questions.addAll(newQuestions);
                final List<Question> questions = new ArrayList<>();
                for (Question question : newQuestions) {
                    questions.addAll(question.getSubjs());
                }
                readingStore.insertAll(questions, new OperationCallback() {
                    @Override
                    public void onSuccess() {
                        rebuildQuestionList();
                        fetchCurrentQuestion();
                    }

                    @Override
                    public void onFailure(String message) {

                    }
                });
            }
            break;
        }
    }

    /**
     * Runs error handling posted from passwordErrorCallback on the thread whose looper created
     * this handler, so toasts, broadcasts and view updates happen there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Dropped after the fragment is detached, as in volleyErrorListener.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    ToastUtil.showToast(getActivity(), errorMessage);
                    // These two codes clear the token in Constant.TOKENS and send the
                    // "action_demo_delete2" broadcast instead of showing the question.
                    if (errorCode.equals("900011") || errorCode.equals("900017")) {
                        Constant.TOKENS = "";
                        Intent intent = new Intent();
                        intent.setAction("action_demo_delete2");
                        getActivity().sendBroadcast(intent);
                    } else {
                        // Any other server error still shows the current question, so the user is
                        // not left on a blank screen.
                        fetchCurrentQuestion();
                    }
                    break;
                // Displays the Question carried in the message's obj field.
                case 2:
                    displayQuestion((Question) msg.obj);
                    break;
            }
        }
    };

    /**
     * Sets lastFlag to "1" when currentIndex is the last position of its type in the grouped list;
     * e.g. with 3 type 1 and 4 type 2 questions, a type 2 question at index 6 is the last of its
     * type.
     */
    private void checkLastQuestion(Question question) {
        switch (question.getType()) {
            case "1": {
                if (currentIndex == (type1Questions.size() - 1)) {
                    lastFlag = "1";
                }
            }
            break;
            case "2": {
                if (currentIndex == ((type1Questions.size() + type2Questions.size()) - 1)) {
                    lastFlag = "1";
                }
            }
            break;
            case "3": {
                if (currentIndex == ((type1Questions.size() + type2Questions.size() + type3Questions.size()) - 1)) {
                    lastFlag = "1";
                }
            }
            break;
            case "4": {
                if (currentIndex == ((type1Questions.size() + type2Questions.size() + type3Questions.size() + type4Questions.size()) - 1)) {
                    lastFlag = "1";
                }
            }
            break;
            case "5": {
                // Type 5 comes last in the list, so its last position is simply the end of the
                // list.
                if (currentIndex == questions.size() - 1) {
                    lastFlag = "1";
                }
            }
            break;
        }
    }

    /**
     * Message and code of the latest server error, read by messageHandler; volleyErrorListener
     * clears errorMessage.
     */
    private String errorMessage = "";
    private String errorCode = "";
    /**
     * Called for server replies carrying an error result; it stores the message and code, then
     * posts message 1 to messageHandler.
     */
    private CommonUtils.ErrorCallback passwordErrorCallback = new CommonUtils.ErrorCallback() {
        @Override
        public void onError(ErrorResult error) {
            Log.e("pwderror", error.getResult());
            // volleyErrorListener then skips the network error Volley reports for this same reply,
            // and clears it, so later network errors show again.
            errorMessage = error.getResult();
            errorCode = error.getResultCode();
            messageHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Shows a network error toast and still displays the question, but only while the fragment is
     * attached and no server error message is pending.
     */
    private Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (getActivity() != null && isAdded() && errorMessage.equals("")) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.http_error),
                        Toast.LENGTH_LONG).show();
                Log.e("volley", volleyError.toString());
                fetchCurrentQuestion();
            }
            // Cleared on every call, attached or not, so the next network error is reported.
            errorMessage = "";
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles every click in the fragment and its result dialog by view id: answer and analysis
     * toggles, previous, next, bookmark, and the dialog's right and wrong buttons.
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.show_answer: {
                    // Grading runs before the panel is toggled, so the result image and marked
                    // rows appear the first time the answer is shown.
                    showAnswer();
                    if (showAnswerText.getText().toString().equals(getString(R.string.answer))) {
                        answerLayout.setVisibility(View.VISIBLE);
                        showAnswerText.setText(getString(R.string.close_answer));
                    } else {
                        answerLayout.setVisibility(View.GONE);
                        showAnswerText.setText(getString(R.string.answer));
                    }
                }
                break;

                case R.id.show_analysis: {
                    if (showAnalysisText.getText().toString().equals(getString(R.string.analysis))) {
                        analysisText.setVisibility(View.VISIBLE);
                        showAnalysisText.setText(getString(R.string.close_analysis));
                    } else {
                        analysisText.setVisibility(View.GONE);
                        showAnalysisText.setText(getString(R.string.analysis));
                    }
                }
                break;

                case R.id.last: {
                    // Navigation is disabled until parseAnswerIndexes re-enables it after the next
                    // display.
                    setNavigationEnabled(false);
                    currentIndex--;
                    // Fill-in and short-answer questions cannot be graded automatically, so
                    // leaving one opens the dialog where the user judges their own answer.
                    if (questionType.equals("3") || questionType.equals("4")) {
                        navigation = "last";
                        showResultDialog();
                    } else {
                        // Moving back shows the earlier question straight away without contacting
                        // the server.
                        fetchCurrentQuestion();
                    }
                }
                break;

                case R.id.next: {
                    setNavigationEnabled(false);
                    currentIndex++;
                    if (questionType.equals("3") || questionType.equals("4")) {
                        navigation = "next";
                        showResultDialog();
                    } else {
                        // Moving forward goes through showCurrentQuestion and the server check
                        // before display.
                        showCurrentQuestion();
                    }
                }
                break;

                // Bookmarks the current question in the shared collect store under this bank and
                // confirms with a toast.
                case R.id.collect: {
                    collectQuestionStore.insertQuestion(questions.get(currentIndex), questionData);
                    ToastUtil.showToast(getActivity(), "已收藏");
                }
                break;

                // The user judged the answer wrong: the dialog closes and the question just left
                // is recorded as wrong before moving on the same way as the right button.
                case R.id.wrong: {
                    resultDialog.dismiss();
                    if (navigation.equals("last")) {
                        // currentIndex was already decremented, so the question just left sits at
                        // currentIndex + 1.
                        wrongQuestionStore.insertQuestion(questions.get(currentIndex + 1), questionData);
                        fetchCurrentQuestion();
                    } else if (navigation.equals("next")) {
                        // currentIndex was already incremented, so the question just left sits at
                        // currentIndex - 1.
                        wrongQuestionStore.insertQuestion(questions.get(currentIndex - 1), questionData);
                        showCurrentQuestion();
                    }
                }
                break;

                // The user judged the answer right: the dialog closes and navigation continues in
                // the stored direction without recording anything.
                case R.id.right: {
                    resultDialog.dismiss();
                    if (navigation.equals("last")) {
                        fetchCurrentQuestion();
                    } else if (navigation.equals("next")) {
                        showCurrentQuestion();
                    }
                }
                break;
            }
        }
    }
}
