// Stand-in for the vivo push SDK's executor holder, which is not served; its executor runs each runnable at once.
package com.vivo.push.util;

import java.util.concurrent.Executor;

public class g_2 {
    public static Executor a() {
        return Runnable::run;
    }
}
