/*
 * Creates YoursReadiumView instances for React Native, passes each declared prop to a matching
 * setter on the view, and accepts imperative calls along two routes. The @ReactMethod functions
 * take a reactTag and look the view up in the views map, which is filled in addEventEmitters and
 * emptied in onDropViewInstance. receiveCommand instead receives the view directly and switches on
 * the numeric ids that getCommandsMap assigns to command names. Both routes reach the same view
 * methods, and every method that needs an argument falls back to a default when the argument is
 * missing.
 */
package com.landavio.drama.readium

import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class YoursReadiumViewManager : SimpleViewManager<YoursReadiumView>() {

  companion object {
    const val VIEW_NAME = "YoursReadiumView"
  }

  /**
   * Keyed by view.id, which findView compares against the reactTag callers pass in; a
   * ConcurrentHashMap lets the map be read and written from different threads without extra
   * locking.
   */
  private val views = java.util.concurrent.ConcurrentHashMap<Int, YoursReadiumView>()

  override fun getName() = VIEW_NAME

  override fun createViewInstance(reactContext: ThemedReactContext) =
    YoursReadiumView(reactContext)

  override fun addEventEmitters(reactContext: ThemedReactContext, view: YoursReadiumView) {
    super.addEventEmitters(reactContext, view)
    views[view.id] = view
  }

  /**
   * The entry is removed before dispose runs, so from then on findView returns null for this tag
   * instead of handing out a view that is being torn down.
   */
  override fun onDropViewInstance(view: YoursReadiumView) {
    views.remove(view.id)
    view.dispose()
    super.onDropViewInstance(view)
  }

  private fun findView(reactTag: Int): YoursReadiumView? = views[reactTag]

  /**
   * Each of the 12 events is wrapped as {phasedRegistrationNames: {bubbled: name}}, with the JS
   * registration name equal to the native event name, so a native "onChapterChanged" event reaches
   * a handler prop with the same name.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> {
    fun evt(name: String): Map<String, Any> {
      return MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", name))
    }
    return mutableMapOf(
      "onChapterChanged" to evt("onChapterChanged"),
      "onLocationChanged" to evt("onLocationChanged"),
      "onReaderClosed" to evt("onReaderClosed"),
      "onReaderEvent" to evt("onReaderEvent"),
      "onSelectionChanged" to evt("onSelectionChanged"),
      "onSelectionReady" to evt("onSelectionReady"),
      "onAnnotationAdded" to evt("onAnnotationAdded"),
      "onAnnotationActivated" to evt("onAnnotationActivated"),
      "onNavBack" to evt("onNavBack"),
      "onChapterBoundarySwipe" to evt("onChapterBoundarySwipe"),
      "onIntroSwipe" to evt("onIntroSwipe"),
      "onPageSignature" to evt("onPageSignature")
    )
  }

  /**
   * The prop setters below forward values without checking them; when a prop is unset or removed,
   * React Native passes the default given in the annotation.
   */
  @ReactProp(name = "fileUrl")
  fun setFileUrl(view: YoursReadiumView, url: String?) {
    view.setFileUrl(url)
  }

  @ReactProp(name = "epubData")
  fun setEpubData(view: YoursReadiumView, data: ReadableMap?) {
    view.setEpubData(data)
  }

  /**
   * Default 0 matches the fallback used by command 21 (applyTheme) in receiveCommand.
   */
  @ReactProp(name = "theme", defaultInt = 0)
  fun setTheme(view: YoursReadiumView, theme: Int) {
    view.setTheme(theme)
  }

  /**
   * The default of 100.0 matches the fallback for command 19, and lineHeight's default of 1.8
   * matches the fallback for command 20.
   */
  @ReactProp(name = "fontSize", defaultDouble = 100.0)
  fun setFontSize(view: YoursReadiumView, size: Double) {
    view.setFontSize(size)
  }

  @ReactProp(name = "currentChapterIndex", defaultInt = 0)
  fun setCurrentChapterIndex(view: YoursReadiumView, index: Int) {
    view.setCurrentChapterIndex(index)
  }

  @ReactProp(name = "currentChapterTitle")
  fun setCurrentChapterTitle(view: YoursReadiumView, title: String?) {
    view.setCurrentChapterTitle(title)
  }

  @ReactProp(name = "openAtLastPage", defaultBoolean = false)
  fun setOpenAtLastPage(view: YoursReadiumView, value: Boolean) {
    view.setOpenAtLastPage(value)
  }

  @ReactProp(name = "scrollEnabled", defaultBoolean = false)
  fun setScrollEnabled(view: YoursReadiumView, enabled: Boolean) {
    view.setScrollEnabled(enabled)
  }

  @ReactProp(name = "isNightMode", defaultBoolean = false)
  fun setIsNightMode(view: YoursReadiumView, night: Boolean) {
    view.setIsNightMode(night)
  }

  @ReactProp(name = "lineHeight", defaultDouble = 1.8)
  fun setLineHeight(view: YoursReadiumView, lh: Double) {
    view.setLineHeight(lh)
  }

  @ReactProp(name = "customBackgroundColor")
  fun setCustomBackgroundColor(view: YoursReadiumView, hex: String?) {
    view.setCustomBackgroundColor(hex)
  }

  /**
   * This is the only boolean prop that defaults to true, so a view counts as active unless JS sets
   * it to false.
   */
  @ReactProp(name = "isActive", defaultBoolean = true)
  fun setIsActive(view: YoursReadiumView, active: Boolean) {
    view.setIsActive(active)
  }

  /**
   * Both boundary tags default to -1 when the prop is unset or removed.
   */
  @ReactProp(name = "boundaryNextViewTag", defaultInt = -1)
  fun setBoundaryNextViewTag(view: YoursReadiumView, tag: Int) {
    view.setBoundaryNextViewTag(tag)
  }

  @ReactProp(name = "boundaryPrevViewTag", defaultInt = -1)
  fun setBoundaryPrevViewTag(view: YoursReadiumView, tag: Int) {
    view.setBoundaryPrevViewTag(tag)
  }

  @ReactMethod
  fun nextPage(reactTag: Int) { findView(reactTag)?.navigateForward() }

  @ReactMethod
  fun previousPage(reactTag: Int) { findView(reactTag)?.navigateBackward() }

  @ReactMethod
  fun showMenu(reactTag: Int) { findView(reactTag)?.sendShowMenu() }

  @ReactMethod
  fun hideMenu(reactTag: Int) { findView(reactTag)?.sendHideMenu() }

  @ReactMethod
  fun toggleMenu(reactTag: Int) { findView(reactTag)?.sendToggleMenu() }

  @ReactMethod
  fun toggleNightMode(reactTag: Int) { findView(reactTag)?.toggleNightMode() }

  @ReactMethod
  fun applyNightMode(reactTag: Int, enabled: Boolean) {
    findView(reactTag)?.updateNightMode(enabled)
  }

  /**
   * release() runs, but the view stays in views until onDropViewInstance removes it, so later
   * calls with this tag still reach it.
   */
  @ReactMethod
  fun closeReader(reactTag: Int) { findView(reactTag)?.release() }

  @ReactMethod
  fun copySelection(reactTag: Int) { findView(reactTag)?.copySelection() }

  @ReactMethod
  fun underlineSelection(reactTag: Int, tintHex: String?) {
    findView(reactTag)?.underlineSelection(tintHex)
  }

  @ReactMethod
  fun clearSelection(reactTag: Int) { findView(reactTag)?.resetNavigatorSelection() }

  @ReactMethod
  fun goToChapter(reactTag: Int, index: Int) { findView(reactTag)?.goToChapter(index) }

  /**
   * Passes mockCountsJSON through as given, even if null, while command 26 replaces a missing
   * value with "{}".
   */
  @ReactMethod
  fun updateCommentBubble(
    reactTag: Int,
    authorNoteContent: String?,
    mockCountsJSON: String?,
    discussionCount: Int
  ) {
    findView(reactTag)?.updateReaderData(authorNoteContent, mockCountsJSON, discussionCount)
  }

  @ReactMethod
  fun getReadingProgress(reactTag: Int) { findView(reactTag)?.sendReadingProgress() }

  @ReactMethod
  fun getCurrentBookInfo(reactTag: Int) { findView(reactTag)?.sendCurrentBookInfo() }

  @ReactMethod
  fun getAnnotations(reactTag: Int) { findView(reactTag)?.sendAnnotationsList() }

  @ReactMethod
  fun removeAnnotation(reactTag: Int, id: String) {
    findView(reactTag)?.removeHighlightById(id)
  }

  @ReactMethod
  fun clearAllAnnotations(reactTag: Int) { findView(reactTag)?.clearAllAnnotations() }

  @ReactMethod
  fun applyFontSize(reactTag: Int, size: Double) { findView(reactTag)?.updateFontSize(size) }

  @ReactMethod
  fun applyLineHeight(reactTag: Int, lh: Double) { findView(reactTag)?.updateLineHeight(lh) }

  @ReactMethod
  fun applyTheme(reactTag: Int, theme: Int) { findView(reactTag)?.updateTheme(theme) }

  @ReactMethod
  fun applyScrollMode(reactTag: Int, enabled: Boolean) {
    findView(reactTag)?.updateScrollEnabled(enabled)
  }

  @ReactMethod
  fun applyCustomBackgroundColor(reactTag: Int, hex: String?) {
    findView(reactTag)?.updateBackgroundHex(hex)
  }

  override fun getCommandsMap(): Map<String, Int> = mutableMapOf(
    "goToChapter" to 1,
    "nextPage" to 2,
    "previousPage" to 3,
    "showMenu" to 4,
    "hideMenu" to 5,
    "toggleMenu" to 6,
    "toggleNightMode" to 7,
    "closeReader" to 8,
    "copySelection" to 9,
    "underlineSelection" to 10,
    "clearSelection" to 11,
    "getReadingProgress" to 12,
    "getCurrentBookInfo" to 13,
    "getCurrentSelection" to 14,
    "getSelectedText" to 15,
    "getAnnotations" to 16,
    "removeAnnotation" to 17,
    "clearAllAnnotations" to 18,
    "applyFontSize" to 19,
    "applyLineHeight" to 20,
    "applyTheme" to 21,
    "applyScrollMode" to 22,
    "applyCustomBackgroundColor" to 23,
    "applyNightMode" to 24,
    "goToLastPage" to 25,
    "updateCommentBubble" to 26,
  )

  /**
   * Ids not listed in the when are ignored. When args is null, each branch uses its own fallback
   * value.
   */
  override fun receiveCommand(view: YoursReadiumView, commandId: Int, args: ReadableArray?) {
    when (commandId) {
      // A missing argument sends the reader to chapter index 0.
      1 -> view.goToChapter(args?.getInt(0) ?: 0)
      2 -> view.navigateForward()
      3 -> view.navigateBackward()
      4 -> view.sendShowMenu()
      5 -> view.sendHideMenu()
      6 -> view.sendToggleMenu()
      7 -> view.toggleNightMode()
      8 -> view.release()
      9 -> view.copySelection()
      10 -> view.underlineSelection(args?.getString(0))
      11 -> view.resetNavigatorSelection()
      12 -> view.sendReadingProgress()
      13 -> view.sendCurrentBookInfo()
      14, 15 -> view.sendCurrentSelection()
      16 -> view.sendAnnotationsList()
      17 -> view.removeHighlightById(args?.getString(0) ?: "")
      18 -> view.clearAllAnnotations()
      19 -> view.updateFontSize(args?.getDouble(0) ?: 100.0)
      20 -> view.updateLineHeight(args?.getDouble(0) ?: 1.8)
      21 -> view.updateTheme(args?.getInt(0) ?: 0)
      22 -> view.updateScrollEnabled(args?.getBoolean(0) ?: false)
      23 -> view.updateBackgroundHex(args?.getString(0))
      24 -> view.updateNightMode(args?.getBoolean(0) ?: false)
      25 -> view.goToLastPage()
      // When args is null, the author note is null, the counts JSON is "{}" and the discussion
      // count is 0.
      26 -> view.updateReaderData(
        args?.getString(0),
        args?.getString(1) ?: "{}",
        args?.getInt(2) ?: 0
      )
    }
  }
}
