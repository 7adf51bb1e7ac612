// Stand-in for React Native's ViewManager: creates a view with its tag as id, applies props by their
// @ReactProp names (the annotation's default for a null value) and dispatches commands by id or name.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    protected void addEventEmitters(ThemedReactContext reactContext, T view) {
    }

    public void onDropViewInstance(T view) {
    }

    protected void onAfterUpdateTransaction(T view) {
    }

    public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
        return null;
    }

    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    public Map<String, Integer> getCommandsMap() {
        return null;
    }

    public void receiveCommand(T root, int commandId, ReadableArray args) {
    }

    public void receiveCommand(T root, String commandId, ReadableArray args) {
    }

    /** As the host mounts a view: make it, give it its tag, then hook up its events. */
    public T createView(int reactTag, ThemedReactContext reactContext) {
        T view = createViewInstance(reactContext);
        view.setId(reactTag);
        addEventEmitters(reactContext, view);
        return view;
    }

    /** As the host commits props: each key goes to the setter with that @ReactProp name. */
    public void updateProperties(T view, ReadableMap props) {
        for (Iterator<String> keys = props.keySetIterator(); keys.hasNext(); ) {
            String key = keys.next();
            Method setter = findSetter(key);
            if (setter == null) continue;
            try {
                setter.invoke(this, view, propValue(setter, props, key));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Error setting prop " + key, e.getCause());
            }
        }
        onAfterUpdateTransaction(view);
    }

    /** As the host sends a command: a number goes to the id overload, a name to the other. */
    public void dispatchCommand(T view, Object commandId, ReadableArray args) {
        if (commandId instanceof Number) receiveCommand(view, ((Number) commandId).intValue(), args);
        else receiveCommand(view, (String) commandId, args);
    }

    private Method findSetter(String name) {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name) && method.getParameterCount() == 2) return method;
        }
        return null;
    }

    private static Object propValue(Method setter, ReadableMap props, String key) {
        ReactProp prop = setter.getAnnotation(ReactProp.class);
        Class<?> type = setter.getParameterTypes()[1];
        boolean missing = props.isNull(key);
        if (type == boolean.class) return missing ? prop.defaultBoolean() : props.getBoolean(key);
        if (type == int.class) return missing ? prop.defaultInt() : props.getInt(key);
        if (type == float.class) return missing ? prop.defaultFloat() : (float) props.getDouble(key);
        if (type == double.class) return missing ? prop.defaultDouble() : props.getDouble(key);
        if (missing) return null;
        if (type == Integer.class) return props.getInt(key);
        if (type == Boolean.class) return props.getBoolean(key);
        if (type == Double.class) return props.getDouble(key);
        if (type == String.class) return props.getString(key);
        if (type == ReadableArray.class) return props.getArray(key);
        if (type == ReadableMap.class) return props.getMap(key);
        throw new IllegalArgumentException("Unsupported prop type " + type + " for " + key);
    }
}
