package com.landavio.drama.readium

import android.util.Log
import com.facebook.react.bridge.Arguments
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.ReadError

/**
 * Forwards Readium navigator callbacks to the RN event `onReaderEvent`.
 */
internal class ReadiumNavigatorListener(
  /** Outer view, used for the log tag and for emitting events. */
  private val view: YoursReadiumView
) : EpubNavigatorFragment.Listener {
  /**
   * External links are only logged; no event reaches JS.
   */
  override fun onExternalLinkActivated(url: AbsoluteUrl) {
    Log.d(view.TAG, "External link activated: $url")
  }

  override fun onResourceLoadFailed(href: Url, error: ReadError) {
    Log.w(view.TAG, "Resource load failed: $href, error: $error")
    // Sent as onReaderEvent with event "resource_load_failed", plus the href and the error text,
    // so JS can react to missing resources.
    val evt = Arguments.createMap().apply {
      putString("event", "resource_load_failed")
      putString("href", href.toString())
      putString("error", error.toString())
    }
    emitEventFrom(view, "onReaderEvent", evt)
  }
}
