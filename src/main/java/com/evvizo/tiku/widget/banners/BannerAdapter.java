package com.evvizo.tiku.widget.banners;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Binds the items of a list to the banner's pages. The list is kept by reference, so refilling it
 * and calling Banner.refresh() shows the new items.
 */
public abstract class BannerAdapter<T> {
    private List<T> datas;

    public BannerAdapter(List<T> datas) {
        this.datas = datas;
    }

    /**
     * A null list counts as empty, so the banner shows no pages.
     */
    int getCount() {
        return datas == null ? 0 : datas.size();
    }

    /**
     * position must be below getCount(); the list is read at call time.
     */
    void setTitle(TextView textView, int position) {
        bindTitle(textView, datas.get(position));
    }

    void setImage(ImageView imageView, int position) {
        bindImage(imageView, datas.get(position));
    }

    protected abstract void bindTitle(TextView textView, T data);

    public abstract void bindImage(ImageView imageView, T data);
}
