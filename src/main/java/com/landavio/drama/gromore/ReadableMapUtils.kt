/*
 * Reads optional values from a nullable ReadableMap. A null map, a missing key or a JSON null all
 * give the fallback, and an empty string counts as absent.
 */
package com.landavio.drama.gromore

import com.facebook.react.bridge.ReadableMap

// 以下为 ReadableMap 的安全读取工具：把 RN 层可能的“动态类型差异”收敛在一处。
internal fun ReadableMap?.getIntOrDefault(key: String, default: Int): Int {
    if (this == null) return default
    if (!hasKey(key) || isNull(key)) return default

    // If getInt throws, for example on "25", the string is parsed to 25 instead.
    return try {
        getInt(key)
    } catch (e: Throwable) {
        // 兼容数值以字符串形式传入的情况，并在这里完成转换与兜底。
        getString(key)?.toIntOrNull() ?: default
    }
}

internal fun ReadableMap?.getStringOrNull(key: String): String? {
    if (this == null) return null
    if (!hasKey(key) || isNull(key)) return null
    return getString(key)?.takeIf { it.isNotEmpty() }
}
