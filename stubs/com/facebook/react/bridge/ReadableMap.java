// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

import android.support.annotation.Nullable;

import java.util.Iterator;

public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    @Nullable
    String getString(String name);

    @Nullable
    ReadableArray getArray(String name);

    @Nullable
    ReadableMap getMap(String name);

    ReadableType getType(String name);

    /**
     * React Native gives a ReadableMapKeySetIterator here instead.
     */
    Iterator<String> keySetIterator();
}
