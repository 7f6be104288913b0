/*
 * Shows one row per directory with its name and a finished/total progress readout, and on tap
 * loads that directory's contents. The progress figures arrive through a callback from the dao and
 * are also written into the Directory object, where the tap handler later reads the finished
 * count. Taps are gated by the static Constant.clickable flag, which stays false from the start of
 * a load until one of the load or save callbacks sets it back. A load yields either
 * subdirectories, which open DirectorySeActivity, or a question map, which is saved before
 * AnswerActivity opens.
 */
package com.evvizo.tiku.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.evvizo.tiku.R;
import com.evvizo.tiku.activity.AnswerActivity;
import com.evvizo.tiku.activity.DirectorySeActivity;
import com.evvizo.tiku.callback.DirectoryLoadListener;
import com.evvizo.tiku.callback.ProgressCallback;
import com.evvizo.tiku.callback.OperationCallback;
import com.evvizo.tiku.constant.Constant;
import com.evvizo.tiku.model.Directory;
import com.evvizo.tiku.model.Question;
import com.evvizo.tiku.until.ToastUtil;
import com.evvizo.tiku.until.TikuUtil;
import com.evvizo.tiku.widget.FontTextView;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class DirectoryAdapter extends BaseAdapter {
    private Context context;
    private List<Directory> directories;
    /**
     * Name of the row most recently tapped, captured at click time so the subdirectory callback
     * can pass it on as the screen title.
     */
    private String selectedName;

    public DirectoryAdapter(Context context, List<Directory> directories) {
        this.context = context;
        this.directories = directories;
    }

    /**
     * Swaps in the given list reference and redraws; click listeners read this field when tapped,
     * so their positions index into the new list.
     */
    public void setDirectories(List<Directory> directories){
        this.directories = directories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public Object getItem(int position) {
        return directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        // A freshly inflated row keeps its looked-up views in its tag, and a recycled row reads
        // them back instead of calling findViewById again.
        DirectoryViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.first_subject_item, viewGroup, false);
            holder = new DirectoryViewHolder();
            holder.title = (FontTextView) convertView.findViewById(R.id.directory);
            holder.progress = (FontTextView) convertView.findViewById(R.id.tv_progress);
            holder.progressBar =
                    (ProgressBar) convertView.findViewById(R.id.pb_xiti);
            convertView.setTag(holder);
        } else {
            holder = (DirectoryViewHolder)convertView.getTag();
        }
        holder.title.setText(directories.get(position).getName());
        // A final copy is needed because the anonymous progress callback captures it.
        final DirectoryViewHolder finalHolder = holder;
        // The request is made on every bind, including rebinds of recycled rows. The callback
        // stores total through setNum and finished through setIsed, then updates the label and
        // bar: for finished 12 and total 40 the label reads "12/40" and the bar gets max 40 and
        // progress 12, with both longs cast to int.
        TikuUtil.getDao(3).sumProgressByAbbreviate(directories.get(position).getAbbreviate(), new ProgressCallback() {
            @Override
            public void onProgress(long finished, long total) {
                directories.get(position).setNum(total);
                directories.get(position).setIsed(finished);
                finalHolder.progress.setText(String.valueOf(finished) + "/" + String.valueOf(total));
                finalHolder.progressBar.setMax((int) total);
                finalHolder.progressBar.setProgress((int) finished);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a load is in flight is ignored; the flag is static, so its state is
                // shared with any other code that reads it.
                if (Constant.clickable){
                    Constant.clickable = false;
                    selectedName = directories.get(position).getName();

                    // The directory id is a string parsed as a decimal long, so it must be
                    // numeric; Constant.indexs is passed in and is incremented once subdirectories
                    // have loaded.
                    TikuUtil.loadQuestions(context,
                            directories.get(position).getAbbreviate(),
                            Long.parseLong(directories.get(position).getId()),
                            Constant.indexs,
                            new DirectoryLoadListener() {
                                // Inside this callback the parameter named directories shadows the
                                // adapter field, so it refers to the freshly loaded
                                // subdirectories. The list goes out as a Serializable extra, so
                                // the runtime list and its elements must really be serializable.
                                @Override
                                public void onDirectoriesLoaded(final List<Directory> directories
                                ) {
                                    // Taps are unlocked and the shared counter advanced before
                                    // navigating.
                                    Constant.clickable = true;
                                    Constant.indexs++;
                                    // startActivityForResult below needs context to be an
                                    // Activity; the cast fails for any other kind of Context.
                                    Intent intent = new Intent(context,DirectorySeActivity.class);
                                    intent.putExtra("directory_data", (Serializable) directories);
                                    intent.putExtra("directory_title",
                                            selectedName);
                                    ((Activity)context).startActivityForResult(intent, 0);
                                }

                                // The mode is forwarded unchanged to saveQuestionMap, and the
                                // storage key is the row's abbreviate as reduced by
                                // getLastUnderscoreSegment.
                                @Override
                                public void onQuestionsLoaded(int mode,
                                                              final Map<Integer, List<Question>> map) {
                                    // The questions are saved first; the answer screen opens only
                                    // from onSuccess, after the save has finished.
                                    TikuUtil.saveQuestionMap(mode, context, map,
                                            TikuUtil.getLastUnderscoreSegment(directories.get
                                                    (position).getAbbreviate
                                                    ()), new OperationCallback() {
                                                @Override
                                                public void onSuccess() {
                                                    // Unlocked before the null check, so taps come back
                                                    // whether the answer screen opens or a toast is
                                                    // shown.
                                                    Constant.clickable = true;
                                                    Intent intent = new
                                                            Intent(context,AnswerActivity.class);
                                                    // Here directories is the adapter field again, since
                                                    // this callback sits outside the shadowing
                                                    // parameter's scope.
                                                    intent.putExtra("question_data",
                                                            directories.get(position)
                                                                    .getAbbreviate()
                                                    );
                                                    intent.putExtra("directory",
                                                            directories.get(position)
                                                                    .getName());
                                                    intent.putExtra("identifier",
                                                            directories.get(position).getIdentifier
                                                                    ()
                                                    );
                                                    // "page" carries the finished count the progress
                                                    // callback stored through setIsed; if that callback
                                                    // has not yet run for this row, the Directory's
                                                    // existing value is sent.
                                                    intent.putExtra("page",
                                                            directories.get(position).getIsed
                                                                    ());
                                                    intent.putExtra("directory_maps",
                                                            (Serializable) map);
                                                    // The extras are built either way, but the answer
                                                    // screen opens only for a non-null map; a null map
                                                    // shows a toast instead.
                                                    if (map != null) {
                                                        ((Activity)context).startActivityForResult(intent, 0);
                                                    }else {
                                                        ToastUtil.showToast(context,
                                                                "暂无题目");
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String errorMessage) {
                                                    // A failed save also unlocks taps and shows the
                                                    // message passed back from the save step.
                                                    Constant.clickable = true;
                                                    ToastUtil.showToast(context, errorMessage
                                                    );
                                                }
                                            });
                                }
                            }
                    );

                }
            }
        });
        return convertView;
    }

    /**
     * Row view cache kept as the row's tag by getView.
     */
    public final class DirectoryViewHolder {
        public FontTextView title;
        public FontTextView progress;
        public ProgressBar progressBar;
    }
}
