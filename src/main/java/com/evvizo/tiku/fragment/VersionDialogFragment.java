/*
 * Builds an update prompt from title and message arguments, optionally with an ignore checkbox,
 * and reports the pressed button to its target fragment. The arguments exist only when the
 * fragment is made by newInstance. Without a target fragment, the choice is dropped.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import com.evvizo.tiku.R;

/**
 * 新版本提示，结果回传给目标 Fragment：RESULT 为 android.R.string.ok（更新）或 cancel（以后再说），
 * IGNORE 为"忽略此版本"是否勾选
 */
public class VersionDialogFragment extends DialogFragment {
    public static final String TITLE_KEY = "VersionDialog.TITLE";
    public static final String MESSAGE_KEY = "VersionDialog.MESSAGE";
    public static final String IGNORE_KEY = "VersionDialog.IGNORE";
    public static final String RESULT_KEY = "VersionDialog.RESULT";
    /**
     * Created in every onCreateDialog call even when it is not shown, so sendResult can always
     * read it; when hidden, it stays unchecked.
     */
    private CheckBox ignoreBox;

    public static VersionDialogFragment newInstance(String title, String message, boolean showIgnore) {
        VersionDialogFragment fragment = new VersionDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putBoolean(IGNORE_KEY, showIgnore);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(TITLE_KEY));
        builder.setMessage(getArguments().getString(MESSAGE_KEY));
        ignoreBox = new CheckBox(getActivity());
        ignoreBox.setText(R.string.ignore_version);
        // The checkbox becomes the dialog's view only when newInstance received showIgnore as
        // true.
        if (getArguments().getBoolean(IGNORE_KEY)) {
            builder.setView(ignoreBox);
        }
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(android.R.string.ok);
            }
        });
        builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(android.R.string.cancel);
            }
        });
        return builder.create();
    }

    /**
     * Always reports RESULT_OK: the pressed button travels under RESULT_KEY, and the checkbox
     * state under IGNORE_KEY. The target's onActivityResult is called directly, with the target
     * request code.
     */
    private void sendResult(int result) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_KEY, result);
            intent.putExtra(IGNORE_KEY, ignoreBox.isChecked());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
