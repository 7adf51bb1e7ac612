/*
 * Resumes a waiting coroutine with a JavaScript result string after removing its surrounding
 * quotes.
 */
package com.landavio.drama.readium

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class JsStringCallback(private val c: CancellableContinuation<String>) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    // A null result resumes with "error"; nothing resumes once the continuation is no longer
    // active.
    if (c.isActive) c.resume(value?.removeSurrounding("\"") ?: "error")
  }
}
