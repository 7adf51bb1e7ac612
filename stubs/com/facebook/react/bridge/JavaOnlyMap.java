// Stand-in for React Native's JavaOnlyMap: a plain Java-backed map, as Arguments makes.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
    /**
     * Keys keep insertion order here, while React Native's JavaOnlyMap is backed by a HashMap.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Keys and values in turn; lists and maps become arrays and maps. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.values.put((String) keysAndValues[i], JavaOnlyArray.wrap(keysAndValues[i + 1]));
        }
        return map;
    }

    static JavaOnlyMap from(Map<?, ?> entries) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<?, ?> e : entries.entrySet()) map.values.put((String) e.getKey(), JavaOnlyArray.wrap(e.getValue()));
        return map;
    }

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public boolean isNull(String name) { return values.get(name) == null; }
    @Override public boolean getBoolean(String name) { return (Boolean) require(name); }
    @Override public double getDouble(String name) { return ((Number) require(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) require(name)).intValue(); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) values.get(name); }
    @Override public ReadableMap getMap(String name) { return (ReadableMap) values.get(name); }
    @Override public ReadableType getType(String name) { return ReadableType.of(values.get(name)); }
    @Override public Iterator<String> keySetIterator() { return values.keySet().iterator(); }

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
    @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }

    private Object require(String name) {
        Object value = values.get(name);
        if (value == null) throw new NullPointerException("No value for " + name);
        return value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
