/*
 * Resumes a waiting coroutine with an integer read from a JavaScript result string.
 */
package com.landavio.drama.readium

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class JsIntegerCallback(private val c: CancellableContinuation<Int>) : ValueCallback<String> {
  override fun onReceiveValue(value: String?) {
    // Quotes are stripped first, so "\"42\"" gives 42; null or non-numeric input gives 0.
    val v = value?.removeSurrounding("\"")?.toIntOrNull() ?: 0
    if (c.isActive) c.resume(v)
  }
}
