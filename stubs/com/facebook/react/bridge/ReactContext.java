// Stand-in for React Native's ReactContext: a ContextWrapper whose current Activity and JS modules
// (the event emitters) the host sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** The host hands out its emitters here. */
    public <T> void setJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        Object module = jsModules.get(type);
        if (module == null) throw new IllegalStateException("No JS module " + type.getName());
        return type.cast(module);
    }

    /** The instance is active once the host has set its JS modules. */
    public boolean hasActiveReactInstance() {
        return !jsModules.isEmpty();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
