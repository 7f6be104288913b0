// Stand-in for the obfuscated Glide 3 request builder; hands on to the served DrawableRequestBuilder.
package com.bumptech.glide;

import android.widget.ImageView;

public final class h {

    private DrawableRequestBuilder<String> request;

    h(DrawableRequestBuilder<String> request) {
        this.request = request;
    }

    // placeholder
    public h d(int resId) {
        request = request.placeholder(resId);
        return this;
    }

    // error
    public h j(int resId) {
        request = request.error(resId);
        return this;
    }

    // into
    public void a(ImageView view) {
        request.into(view);
    }
}
