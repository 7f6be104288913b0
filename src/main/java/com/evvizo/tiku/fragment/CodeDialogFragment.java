/*
 * Asks the user to confirm the activation code held in Constant.code, read when the dialog is
 * built. Each button passes a value to the target fragment's onActivityResult under
 * WCodeDialogFragment.RESULT_KEY, always with RESULT_OK, so the choice is carried only in the
 * extra.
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
import android.widget.TextView;

import com.evvizo.tiku.R;
import com.evvizo.tiku.constant.Constant;

/**
 * 确认扫描得到的激活码（Constant.code），结果回传给目标 Fragment，与 WCodeDialogFragment 相同
 */
public class CodeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        TextView textView = new TextView(getActivity());
        textView.setText("激活信息确认");
        textView.setTextSize(20);
        textView.setTextColor(Color.parseColor("#008B8B"));
        // Padding is in pixels, not density-independent units.
        textView.setPadding(50, 20, 10, 10);
        builder.setCustomTitle(textView);
        builder.setMessage(getString(R.string.code_confirm, Constant.code));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK value is the android.R.string.ok resource id; Cancel sends 2, and the
                // target compares the extra against these.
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

    /**
     * Calls the target's onActivityResult directly with its own request code; with no target
     * fragment set, the choice goes nowhere.
     */
    private void sendResult(int resultCode) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            intent.putExtra(WCodeDialogFragment.RESULT_KEY, resultCode);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }
}
