// Stand-in for the vivo push SDK's logger, which is not served; it writes to Android's log.
package com.vivo.push.util;

import android.util.Log;

public class u_2 {
    public static void b(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
