// Stand-in for the obfuscated push-service init (d.a(Context)). No push server can be had, so it does nothing.
package cn.jpush.android.api;

import android.content.Context;

public final class d {

    public static void a(Context context) {
    }
}
