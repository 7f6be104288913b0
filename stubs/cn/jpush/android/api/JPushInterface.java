// Stand-in for the push service's JPushInterface.init(Context). No push server can be had, so it does nothing.
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {

    public static void init(Context context) {
    }
}
