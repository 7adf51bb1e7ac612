package com.landavio.drama.readium

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONTokener

internal class StringResultCallback(private val continuation: CancellableContinuation<String?>) : ValueCallback<String?> {
  fun handleResult(result: String?) {
    if (continuation.isActive) {
      // A JSON string (quotes at both ends) is decoded, escapes included, so "\"a\\\"b\"" gives a"b. A JS
      // null arrives as the text "null" and is returned unchanged, like any other unquoted value.
      val quoted = result != null && result.length >= 2 && result.startsWith("\"") && result.endsWith("\"")
      continuation.resumeWith(Result.success(if (quoted) JSONTokener(result).nextValue() as String else result))
    }
  }

  override fun onReceiveValue(value: String?) {
    handleResult(value)
  }
}
