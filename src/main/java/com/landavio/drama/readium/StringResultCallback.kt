package com.landavio.drama.readium

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation

internal class StringResultCallback(private val continuation: CancellableContinuation<String?>) : ValueCallback<String?> {
  fun handleResult(result: String?) {
    if (continuation.isActive) {
      // One pair of quotes is stripped only when both ends have one, so "\"abc\"" gives abc. A JS
      // null arrives as the text "null" and is returned unchanged. Escapes inside the string stay
      // as they are.
      continuation.resumeWith(Result.success(result?.removeSurrounding("\"")))
    }
  }

  override fun onReceiveValue(value: String?) {
    handleResult(value)
  }
}
