/*
 * Shows a forced-update dialog with a single update button. When it is pressed, RESULT_MUST_UPDATE
 * goes to the target fragment under VersionDialogFragment's keys, so one onActivityResult handler
 * can read replies from both dialogs.
 */
package com.evvizo.tiku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.evvizo.tiku.R;

/**
 * 强制更新：只有"立即更新"，结果 RESULT 为 1001
 */
public class VersionDialogMustFragment extends DialogFragment {
    public static final int RESULT_MUST_UPDATE = 1001;

    /**
     * Same form as VersionDialogFragment.newInstance; a forced update offers no ignore box, so the
     * flag is not used.
     */
    public static VersionDialogMustFragment newInstance(String title, String message, boolean showIgnore) {
        VersionDialogMustFragment fragment = new VersionDialogMustFragment();
        Bundle args = new Bundle();
        // Only title and message are stored; onCreateDialog reads them back with the same keys.
        args.putString(VersionDialogFragment.TITLE_KEY, title);
        args.putString(VersionDialogFragment.MESSAGE_KEY, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(VersionDialogFragment.TITLE_KEY));
        builder.setMessage(getArguments().getString(VersionDialogFragment.MESSAGE_KEY));
        // No negative button is added. The reply carries no IGNORE_KEY extra, so a receiver
        // reading it gets the default it passes in. Nothing is sent when no target fragment is
        // set.
        builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getTargetFragment() != null) {
                    Intent intent = new Intent();
                    intent.putExtra(VersionDialogFragment.RESULT_KEY, RESULT_MUST_UPDATE);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
            }
        });
        return builder.create();
    }
}
