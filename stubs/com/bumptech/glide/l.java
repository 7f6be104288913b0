// Stand-in for the obfuscated Glide 3 entry (Glide.with); hands on to the served Glide 3.7.0.
package com.bumptech.glide;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public final class l {

    private final RequestManager manager;

    private l(RequestManager manager) {
        this.manager = manager;
    }

    public static l c(Context context) {
        return new l(Glide.with(context));
    }

    public static l a(FragmentActivity activity) {
        return new l(Glide.with(activity));
    }

    // load
    public h a(String url) {
        return new h(manager.load(url));
    }
}
