// Stand-in for React Native's Arguments: makes plain Java-backed maps and arrays.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** A map of plain values, lists and maps, as a WritableMap. */
    public static WritableMap makeNativeMap(java.util.Map<String, Object> map) {
        return JavaOnlyMap.from(map);
    }
}
