/*
 * Renders each DownloadInfo as a DownloadView built in code rather than inflated from a layout. A
 * recycled row is reused only when it already shows the same title, in which case just its
 * progress and progress text are refreshed; a row with a different title gets a brand-new view.
 */
package com.evvizo.tiku.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvizo.tiku.model.DownloadInfo;
import com.evvizo.tiku.widget.DownloadView;

import java.util.List;

public class DownloadAdapter extends BaseAdapter{
    private Context context;
    private List<DownloadInfo> items;

    public DownloadAdapter(Context context, List<DownloadInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final DownloadInfo downloadInfo = items.get(position);
        if (convertView ==null){
            DownloadView downloadView = new DownloadView(context,
                    downloadInfo.getTitle(),
                    downloadInfo.getStatusInfo(),
                    downloadInfo.getProgressText(),
                    downloadInfo.getProgress());
            // The title is also kept as the view's tag, while the reuse check compares
            // DownloadView.getTitle().
            downloadView.setTag(downloadInfo.getTitle());
            convertView = downloadView;
        }else if (convertView instanceof DownloadView){
            DownloadView downloadView = (DownloadView) convertView;
            // On this reuse path the status info is left as it was; only the progress and progress
            // text are updated. The view's title must be non-null for equals to be called on it.
            if (downloadView.getTitle().equals(downloadInfo.getTitle())){
                downloadView.setProgress(downloadInfo.getProgress());
                downloadView.setProgressText(downloadInfo.getProgressText());
            }else {
                downloadView = new DownloadView(context,
                        downloadInfo.getTitle(),
                        downloadInfo.getStatusInfo(),
                         downloadInfo.getProgressText(),
                        downloadInfo.getProgress());
                downloadView.setTag(downloadInfo.getTitle());
                convertView = downloadView;
            }
        }
        return convertView;
    }
}
