/*
 * Resumes the waiting coroutine with the Int parsed from a WebView result, dropping surrounding
 * quotes, so "\"42\"" gives 42 while null or "3.5" gives 0.
 */
package com.landavio.drama.readium

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation

internal class IntResultCallback(private val continuation: CancellableContinuation<Int>) : ValueCallback<String?> {
  fun handleResult(result: String?) {
    if (continuation.isActive) {
      continuation.resumeWith(Result.success(result?.removeSurrounding("\"")?.toIntOrNull() ?: 0))
    }
  }

  override fun onReceiveValue(value: String?) {
    handleResult(value)
  }
}
