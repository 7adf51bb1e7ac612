// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge;

import android.support.annotation.Nullable;

/**
 * Lacks React Native's getDynamic and toArrayList.
 */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    @Nullable
    String getString(int index);

    @Nullable
    ReadableArray getArray(int index);

    @Nullable
    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
