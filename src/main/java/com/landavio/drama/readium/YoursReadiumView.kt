/*
 * Hosts a Readium EPUB navigator inside a React Native view and sends its state to JS as events of
 * this view through emitEventFrom. A book comes from a path or is built from chapter data, and a
 * coroutine on the view's main-thread scope then loads it. Reader settings live in fields that
 * preferences() turns into EpubPreferences, and they are pushed to the navigator whenever one
 * exists. Paging past either end is reported as a boundary event. Highlights are kept by the
 * bridge and redrawn as underlines. release() closes the bridge and removes the fragment;
 * dispose() also cancels the scope, so launched work stops after it.
 */
package com.landavio.drama.readium

import android.graphics.Color as AndroidColor
import android.util.Log
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Locator

/** Sends [eventName] to JS as an event of [view], as YoursWebView does. */
internal fun emitEventFrom(view: YoursReadiumView, eventName: String, payload: WritableMap) {
  // A view whose context is not a ThemedReactContext sends nothing. The event is routed by
  // view.id, the view's React tag.
  val reactContext = view.context as? ThemedReactContext ?: return
  reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, eventName, payload)
}

/**
 * YoursReadiumView — Readium EPUB reader. The view is the container that the navigator fragment
 * is added into; the book comes from fileUrl (asset://name or a file path) or from epubData,
 * which EpubBuilder turns into an EPUB file first.
 */
class YoursReadiumView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {

  val TAG = "YoursReadiumView"

  // The bridge of the open book; its events go to JS as this view's events.
  var bridge: ReadiumKotlinBridge? = null
    set(value) {
      field = value
      // Every non-null bridge set here reports through a new PublicationBridgeListener for this
      // view; setting null attaches nothing.
      value?.listener = PublicationBridgeListener(this)
    }
  var bridgeLoaded = false
  var navigatorFragment: EpubNavigatorFragment? = null
  var navigatorAttached = false
  var isLoading = false
  /**
   * Built from the React tag, so each view gets its own tag, e.g. id 42 gives
   * readium-navigator-42.
   */
  val fragmentTag: String get() = "readium-navigator-$id"

  /**
   * Because of the SupervisorJob, a failing launch does not cancel the others. The scope ends only
   * in dispose().
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  // Settings, as the props and commands give them
  private var fontSize: Double = 100.0   // percent
  private var lineHeight: Double = 1.8
  private var scrollEnabled: Boolean = false
  /**
   * isNightMode wins over this value: night mode with theme 2 still gives DARK.
   */
  private var theme: Int = 0                 // 0=light, 1=night, 2=sepia
  private var isNightMode: Boolean = false
  /**
   * Must be a string that Color.parseColor accepts, such as #RRGGBB; preferences() parses it on
   * every submit.
   */
  private var customBackgroundColor: String? = null
  /**
   * Only echoed back in onChapterChanged on each page load.
   */
  private var currentChapterIndex: Int = 0
  private var currentChapterTitle: String = ""
  private var openAtLastPage: Boolean = false
  internal var isActive: Boolean = true
  /**
   * -1 means there is no neighbouring view, so reaching that end of the book sends no boundary
   * event.
   */
  private var boundaryNextViewTag: Int = -1
  private var boundaryPrevViewTag: Int = -1

  // 段评气泡数据 + 作者有话说 + 本章讨论数
  private var authorNoteContent: String = ""
  /**
   * A JSON object from paragraph data-pid to bubble count; the default {} adds no bubbles.
   */
  private var mockCountsJSON: String = "{}"
  private var discussionCount: Int = 0

  // Navigator callbacks go to ReadiumNavigatorListener; each loaded page gets the boundary patch,
  // the chapter echo and, once, the jump to the last page.
  val boundaryListener: EpubNavigatorFragment.Listener =
    object : EpubNavigatorFragment.Listener by ReadiumNavigatorListener(this), EpubNavigatorFragment.PaginationListener {
      // Runs on every page load, so the chapter echo and the boundary patch repeat for each page
      // loaded.
      override fun onPageLoaded() {
        emitEventFrom(this@YoursReadiumView, "onChapterChanged", Arguments.createMap().apply {
          putInt("chapterIndex", currentChapterIndex)
          putString("title", currentChapterTitle)
        })
        // Launched rather than awaited, so the callback returns first and the patch runs on a
        // later main-thread turn.
        scope.launch { injectBoundaryPatch(this@YoursReadiumView) }
        if (openAtLastPage) {
          // Cleared before the jump, so the page load that goToLastPage causes does not jump
          // again.
          openAtLastPage = false
          goToLastPage()
        }
      }
    }

  // ── Props ──

  fun setFileUrl(url: String?) {
    // A null URL is ignored; each non-null value starts a new load.
    if (url != null) load(url)
  }

  fun setEpubData(data: ReadableMap?) {
    // Without a chapters array nothing is built. Null entries are skipped, a missing title or
    // content becomes empty, and xhtmlBody may stay null.
    val chapters = data?.getArray("chapters") ?: return
    val list = (0 until chapters.size()).mapNotNull { chapters.getMap(it) }.map {
      EpubBuilder.ChapterData(it.getString("title") ?: "", it.getString("content") ?: "", it.getString("xhtmlBody"))
    }
    // The EPUB is written under the cache directory; if buildEpub returns null, nothing loads.
    val file = EpubBuilder.buildEpub(context.cacheDir, data.getString("title") ?: "", data.getString("author") ?: "", list) ?: return
    load(file.absolutePath)
  }

  private fun load(url: String) {
    // Without a FragmentActivity the navigator cannot be hosted, so the load is dropped and
    // isLoading stays unchanged.
    val activity = reactContext.currentActivity as? FragmentActivity ?: return
    isLoading = true
    scope.launch { loadPublicationFromUrl(this@YoursReadiumView, url, activity) }
  }

  /**
   * Each setter stores its field and, if a navigator exists, submits the whole preference set at
   * once.
   */
  fun setTheme(value: Int) { theme = value; submitPreferences() }
  fun setFontSize(value: Double) { fontSize = value; submitPreferences() }
  fun setLineHeight(value: Double) { lineHeight = value; submitPreferences() }
  fun setScrollEnabled(value: Boolean) { scrollEnabled = value; submitPreferences() }
  fun setIsNightMode(value: Boolean) { isNightMode = value; submitPreferences() }
  fun setCustomBackgroundColor(value: String?) { customBackgroundColor = value; submitPreferences() }
  /**
   * These settings are not preferences, so nothing is submitted.
   */
  fun setCurrentChapterIndex(value: Int) { currentChapterIndex = value }
  fun setCurrentChapterTitle(value: String?) { currentChapterTitle = value ?: "" }
  fun setOpenAtLastPage(value: Boolean) { openAtLastPage = value }
  fun setBoundaryNextViewTag(value: Int) { boundaryNextViewTag = value }
  fun setBoundaryPrevViewTag(value: Int) { boundaryPrevViewTag = value }

  // Only the active view reports selections and progress.
  fun setIsActive(value: Boolean) {
    isActive = value
    val nav = navigatorFragment
    // Activating with a navigator starts polling. Deactivating, or activating before a navigator
    // exists, stops it.
    if (value && nav != null) bridge?.startSelectionPolling(nav) else bridge?.stopSelectionPolling()
  }

  fun updateFontSize(value: Double) = setFontSize(value)
  fun updateLineHeight(value: Double) = setLineHeight(value)
  fun updateTheme(value: Int) = setTheme(value)
  fun updateScrollEnabled(value: Boolean) = setScrollEnabled(value)
  fun updateBackgroundHex(value: String?) = setCustomBackgroundColor(value)
  fun updateNightMode(value: Boolean) = setIsNightMode(value)

  /**
   * fontSize is a percent, so 150 becomes 1.5. When scrolling is off, scroll is null rather than
   * false, leaving that preference unset. A theme other than 1 or 2 gives LIGHT.
   */
  internal fun preferences() = EpubPreferences(
    fontSize = fontSize / 100.0,
    lineHeight = lineHeight,
    scroll = if (scrollEnabled) true else null,
    theme = if (isNightMode || theme == 1) Theme.DARK else if (theme == 2) Theme.SEPIA else Theme.LIGHT,
    backgroundColor = customBackgroundColor?.let { Color(AndroidColor.parseColor(it)) },
  )

  private fun submitPreferences() {
    navigatorFragment?.submitPreferences(preferences())
  }

  // ── Navigation ──

  // At the first or last page, a neighbouring chapter view (by its React tag) takes over.
  fun navigateForward() {
    val nav = navigatorFragment ?: return
    // goForward returns false when it cannot move. Only then, and only with a next tag set, is the
    // boundary reported. The tag itself is not sent, only the direction.
    if (!nav.goForward() && boundaryNextViewTag != -1) emitBoundary("next")
  }

  fun navigateBackward() {
    val nav = navigatorFragment ?: return
    if (!nav.goBackward() && boundaryPrevViewTag != -1) emitBoundary("prev")
  }

  private fun emitBoundary(direction: String) {
    emitEventFrom(this, "onChapterBoundarySwipe", Arguments.createMap().apply {
      putString("state", "ended")
      putString("direction", direction)
    })
  }

  fun goToChapter(index: Int) {
    // An index outside the reading order does nothing. The locator carries only the resource's
    // href.
    val link = bridge?.publication?.readingOrder?.getOrNull(index) ?: return
    navigatorFragment?.go(Locator(link.href))
  }

  fun goToLastPage() {
    val link = bridge?.publication?.readingOrder?.lastOrNull() ?: return
    // progression 1.0 of the last reading-order resource is the end of the book.
    navigatorFragment?.go(Locator(link.href, Locator.Locations(progression = 1.0)))
  }

  // ── Menu & events ──

  fun sendShowMenu() = emitReaderEvent("show_menu")
  fun sendHideMenu() = emitReaderEvent("hide_menu")
  fun sendToggleMenu() = emitReaderEvent("toggle_menu")
  /**
   * Only asks JS to switch; isNightMode changes when JS sets the prop back.
   */
  fun toggleNightMode() = emitReaderEvent("toggle_night_mode")

  private fun emitReaderEvent(event: String) {
    emitEventFrom(this, "onReaderEvent", Arguments.createMap().apply { putString("event", event) })
  }

  fun forwardEvent(event: Map<String, Any?>) {
    // makeNativeMap also converts nested maps, as sendCurrentBookInfo's data map needs.
    emitEventFrom(this, "onReaderEvent", Arguments.makeNativeMap(event))
  }

  fun sendReadingProgress() {
    val nav = navigatorFragment ?: return
    // Goes through the bridge, so the report has the same form as the polled progress.
    bridge?.reportProgress(nav.currentLocator.value)
  }

  fun sendCurrentBookInfo() {
    val bridge = bridge ?: return
    // title may be null. totalPages counts reading-order resources.
    forwardEvent(mapOf("type" to "metadata", "data" to mapOf("title" to bridge.bookTitle, "totalPages" to bridge.totalPages)))
  }

  // ── Selection & annotations ──

  fun copySelection() {
    val nav = navigatorFragment ?: return
    // The navigator is captured at call time.
    scope.launch { cmdCopySelection(nav) }
  }

  fun underlineSelection(colorCss: String?) {
    val nav = navigatorFragment ?: return
    val bridge = bridge ?: return
    // Both a navigator and a bridge are needed, or nothing happens.
    scope.launch { cmdUnderlineSelection(nav, bridge, colorCss) }
  }

  fun resetNavigatorSelection() {
    navigatorFragment?.clearSelection()
  }

  // The current selection as one onSelectionChanged, in the selection poll's form
  fun sendCurrentSelection() {
    scope.launch {
      // currentSelection suspends, hence the launch. With no navigator, hasSelection is false.
      val selection = navigatorFragment?.currentSelection()?.locator
      emitEventFrom(this@YoursReadiumView, "onSelectionChanged", ReadiumKotlinBridge.selectionPayload(selection))
    }
  }

  // One onAnnotationAdded per highlight, as YoursWebView does
  fun sendAnnotationsList() {
    // Highlights go out in the order they were added; with no bridge nothing is sent.
    bridge?.highlights?.forEach { emitEventFrom(this, "onAnnotationAdded", it.payload()) }
  }

  fun removeHighlightById(id: String) {
    bridge?.removeHighlight(id)
    // The whole decoration set is redrawn from what the bridge still holds.
    scope.launch { applyDecorations() }
  }

  // Drops every highlight, then shows the (empty) set again
  fun clearAllAnnotations() {
    bridge?.clearHighlights()
    scope.launch { applyDecorations() }
  }

  // The bridge's highlights, as underlines in the navigator
  suspend fun applyDecorations() {
    val nav = navigatorFragment ?: return
    // A highlight whose stored locator Readium cannot parse is left out rather than failing the
    // rest. Each decoration id is the highlight id, so removal can target it.
    val decorations = bridge?.highlights.orEmpty().mapNotNull { h ->
      Locator.fromJSON(JSONObject(h.locator))?.let { Decoration(h.id, it, Decoration.Style.Underline(AndroidColor.parseColor(h.colorCss))) }
    }
    applyAllDecorations(nav, decorations)
  }

  // ── Chapter-end data ──

  fun updateReaderData(authorNote: String?, countsJSON: String?, count: Int) {
    authorNoteContent = authorNote ?: ""
    mockCountsJSON = countsJSON ?: "{}"
    discussionCount = count
    scope.launch { runInjection() }
  }

  // Puts the paragraph bubble counts, the author note and the discussion count into the page.
  suspend fun runInjection() {
    val nav = navigatorFragment ?: return
    // Backslashes are doubled before quotes are escaped, so the values fit in single-quoted JS
    // literals. If the order were reversed, each quote's new backslash would be doubled too.
    // Example: O'Neil becomes O\'Neil.
    val counts = mockCountsJSON.replace("\\", "\\\\").replace("'", "\\'")
    val note = authorNoteContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
    // Each run removes a paragraph's old bubble before adding one, so repeated injection does not
    // stack bubbles. A missing or zero count leaves no bubble.
    nav.evaluateJavascript("""
      (function() {
        var counts = JSON.parse('$counts');
        var note = document.querySelector('.yr-author-content');
        if (note) note.textContent = '$note';
        var count = document.querySelector('.yr-discuss-count');
        if (count) count.textContent = '$discussionCount' + '条讨论';
        document.querySelectorAll('p[data-pid]').forEach(function(p) {
          var old = p.querySelector('.yr-comment-bubble');
          if (old) p.removeChild(old);
          var n = counts[p.getAttribute('data-pid')];
          if (!n) return;
          var span = document.createElement('span');
          span.className = 'yr-comment-bubble';
          span.textContent = String(n);
          p.appendChild(span);
        });
      })();
    """)
  }

  // ── Lifecycle ──

  suspend fun waitForLayout() {
    // Checks every 16 ms and returns only once both sizes are non-zero, or when its coroutine is
    // cancelled.
    while (width == 0 || height == 0) delay(16)
  }

  fun removeNavigatorFragment() {
    val nav = navigatorFragment ?: return
    (reactContext.currentActivity as? FragmentActivity)?.supportFragmentManager?.beginTransaction()?.remove(nav)?.commitNowAllowingStateLoss()
    navigatorFragment = null
    navigatorAttached = false
  }

  // Closes the book (onReaderClosed) and takes the navigator out.
  fun release() {
    // The bridge is closed before it is dropped, so its onPublicationClosed still reaches this
    // view's listener.
    bridge?.close()
    bridge = null
    bridgeLoaded = false
    removeNavigatorFragment()
  }

  fun dispose() {
    release()
    // release() runs first, while the scope can still be used; cancelling afterwards stops any
    // pending launches.
    scope.cancel()
  }

  fun logDiagnostics() {
    Log.d(TAG, "diagnostics: bridgeLoaded=$bridgeLoaded, navigatorAttached=$navigatorAttached, isLoading=$isLoading, " +
      "fragmentAdded=${navigatorFragment?.isAdded}, size=${width}x$height, active=$isActive")
  }
}
