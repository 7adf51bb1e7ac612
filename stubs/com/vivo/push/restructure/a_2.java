// Stand-in for the vivo push SDK's core, which is not served; it holds the Context and the router that names callback classes.
package com.vivo.push.restructure;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public Context context;
    private final Router router = new Router();

    public static a_2 a() {
        return INSTANCE;
    }

    public Context b() {
        return context;
    }

    public Router e() {
        return router;
    }

    public static class Router {
        // Callback class names by intent action, as a caller registers them.
        public final Map<String, String> callbacks = new HashMap<>();

        public String a(Context context, String action) {
            return callbacks.get(action);
        }
    }
}
