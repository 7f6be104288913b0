/*
 * A DialogFragment that asks for an activation code under a custom title and passes the choice to
 * its target fragment. OK stores the code, the current time in milliseconds and a signature built
 * from both in the Constant globals, then reports android.R.string.ok; cancel reports 2. Both
 * outcomes travel as RESULT_OK with the choice in the RESULT_KEY extra, so the target must read
 * the extra rather than the result code.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.until.TikuUtil;

/**
 * 输入激活码，结果回传给目标 Fragment
 */
public class WCodeDialogFragment extends DialogFragment {
    /**
     * The same tag that VideosFragment uses when adding its code dialog.
     */
    public static final String ALERT_DIALOG_TAG = "CodeDialog.ALERTDIALOG";
    public static final String TITLE_KEY = "CodeDialog.TITLE";
    public static final String MESSAGE_KEY = "CodeDialog.MESSAGE";
    public static final String IGNORE_KEY = "CodeDialog.IGNORE";
    public static final String RESULT_KEY = "CodeDialog.RESULT";
    private static final String TAG = "CodeDialogFragment";
    private EditText codeInput;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_wcode, null);
        // This flag is reset each time the dialog is built.
        Constant.isFromHtml = false;
        codeInput = (EditText) view.findViewById(R.id.et_code);
        TextView textView = new TextView(getActivity());
        textView.setText("激活信息确认");
        textView.setTextSize(20);
        textView.setTextColor(Color.parseColor("#008B8B"));
        textView.setPadding(50, 20, 10, 10);
        builder.setCustomTitle(textView);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Constant.code = codeInput.getText().toString();
                // The same millisecond value goes into Constant.date and into the signature, so
                // the two always match.
                long date = System.currentTimeMillis();
                Constant.date = String.valueOf(date);
                Constant.safe = TikuUtil.buildSignature(date, codeInput.getText().toString());
                sendResult(android.R.string.ok);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(2);
            }
        });
        return builder.create();
    }

    private void sendResult(int resultCode) {
        // With no target set, the choice is dropped without notice.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_KEY, resultCode);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
