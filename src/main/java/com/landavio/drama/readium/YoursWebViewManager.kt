/*
 * Connects React Native to YoursWebView. React creates one view per component, and each prop goes
 * to a matching setter on that view. addEventEmitters registers the view under its React tag in
 * `views`, and onDropViewInstance removes it. Commands arrive two ways: through receiveCommand,
 * keyed by the numeric ids in getCommandsMap, or through @ReactMethod calls that find the view by
 * tag. Before registration or after drop, a tag-based call finds no view and does nothing, except
 * that getCurrentSelection rejects and getSelectedText replies with an empty string.
 */
package com.landavio.drama.readium

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * View manager for the native `YoursWebViewNative`.
 *
 * Maps props to WebView state, exposes imperative commands via `@ReactMethod`,
 * emits callbacks as custom bubbling events, and cleans up on
 * `onDropViewInstance`.
 */
class YoursWebViewManager : SimpleViewManager<YoursWebView>() {

    companion object {
        /**
         * getName returns this string, so JS must refer to the native component by exactly this
         * name.
         */
        const val VIEW_NAME = "YoursWebViewNative"
    }

    override fun getName(): String = VIEW_NAME

    override fun createViewInstance(reactContext: ThemedReactContext): YoursWebView {
        return YoursWebView(reactContext)
    }

    /**
     * The view leaves the map before cleanup, so a lookup on the module thread that starts after
     * the removal cannot reach a view that is being torn down.
     */
    override fun onDropViewInstance(view: YoursWebView) {
        views.remove(view.id)
        view.cleanup()
        super.onDropViewInstance(view)
    }

    // MARK: - Props

    @ReactProp(defaultInt = 0, name = "theme")
    fun setTheme(view: YoursWebView, index: Int) = view.setTheme(index)

    @ReactProp(defaultBoolean = false, name = "isNightMode")
    fun setIsNightMode(view: YoursWebView, value: Boolean) = view.setIsNightMode(value)

    /**
     * React passes the default when the prop is omitted or reset. Command 19 falls back to the
     * same 100.0 when it has no args, so both paths give the same font size.
     */
    @ReactProp(defaultDouble = 100.0, name = "fontSize")
    fun setFontSize(view: YoursWebView, value: Double) = view.setFontSize(value)

    /**
     * This 1.8 default also appears as the args-less fallback of command 20. Change both together.
     */
    @ReactProp(defaultDouble = 1.8, name = "lineHeight")
    fun setLineHeight(view: YoursWebView, value: Double) = view.setLineHeight(value)

    @ReactProp(defaultInt = 0, name = "currentChapterIndex")
    fun setCurrentChapterIndex(view: YoursWebView, value: Int) = view.setCurrentChapterIndex(value)

    @ReactProp(name = "currentChapterTitle")
    fun setCurrentChapterTitle(view: YoursWebView, value: String?) = view.setCurrentChapterTitle(value)

    @ReactProp(name = "customBackgroundColor")
    fun setCustomBackgroundColor(view: YoursWebView, value: String?) = view.setCustomBackgroundColor(value)

    @ReactProp(defaultBoolean = false, name = "scrollEnabled")
    fun setScrollEnabled(view: YoursWebView, value: Boolean) = view.setScrollEnabled(value)

    /**
     * Unlike the other props, this one is written straight to a view property instead of going
     * through a set method.
     */
    @ReactProp(defaultBoolean = false, name = "openAtLastPage")
    fun setOpenAtLastPage(view: YoursWebView, value: Boolean) { view.openAtLastPage = value }

    @ReactProp(defaultBoolean = false, name = "isAtFirstPage")
    fun setIsAtFirstPage(view: YoursWebView, value: Boolean) = view.setIsAtFirstPage(value)

    /**
     * Defaults to true, so a view whose JS side omits isActive is treated as active.
     */
    @ReactProp(defaultBoolean = true, name = "isActive")
    fun setIsActive(view: YoursWebView, value: Boolean) = view.setIsActive(value)

    /**
     * A cleared prop arrives as null and is passed through unchanged for YoursWebView to handle.
     */
    @ReactProp(name = "fileUrl")
    fun setFileUrl(view: YoursWebView, value: String?) = view.setFileUrl(value)

    @ReactProp(name = "epubData")
    fun setEpubData(view: YoursWebView, value: ReadableMap?) = view.setEpubData(value)

    // MARK: - Event emitter registration

    override fun addEventEmitters(reactContext: ThemedReactContext, view: YoursWebView) {
        // The key is view.id, which is the React tag that JS passes to the @ReactMethod commands
        // below.
        super.addEventEmitters(reactContext, view)
        views[view.id] = view
    }

    // MARK: - Events

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> = mapOf(
        "onChapterChanged" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChapterChanged")),
        "onLocationChanged" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onLocationChanged")),
        "onReaderClosed" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onReaderClosed")),
        "onReaderEvent" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onReaderEvent")),
        "onSelectionChanged" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onSelectionChanged")),
        "onSelectionReady" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onSelectionReady")),
        "onAnnotationAdded" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAnnotationAdded")),
        "onAnnotationActivated" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAnnotationActivated")),
        "onNavBack" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onNavBack")),
        "onChapterBoundarySwipe" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChapterBoundarySwipe")),
        "onIntroSwipe" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onIntroSwipe")),
        "onPageSignature" to
            MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onPageSignature")),
    )

    // MARK: - Commands

    @ReactMethod
    fun goToChapter(reactTag: Int, chapterIndex: Int) {
        // The safe call turns an unknown or already-dropped tag into a silent no-op.
        views[reactTag]?.goToChapter(chapterIndex)
    }

    @ReactMethod
    fun nextPage(reactTag: Int) { views[reactTag]?.scrollToNextPage() }

    @ReactMethod
    fun previousPage(reactTag: Int) { views[reactTag]?.scrollToPreviousPage() }

    @ReactMethod
    fun goToLastPage(reactTag: Int) { views[reactTag]?.goToLastPage() }

    @ReactMethod
    fun copySelection(reactTag: Int) { views[reactTag]?.copySelection() }

    @ReactMethod
    fun underlineSelection(reactTag: Int, color: String?) { views[reactTag]?.underlineSelection(color) }

    @ReactMethod
    fun clearSelection(reactTag: Int) { views[reactTag]?.clearSelection() }

    @ReactMethod
    fun getCurrentSelection(reactTag: Int, promise: Promise) {
        // Rejects at once for a missing view, so the JS promise is never left pending on that
        // path.
        val webView = views[reactTag] ?: return promise.reject("NOT_FOUND", "view not found")
        try {
            // Resolves with the first element the view supplies. The try covers only exceptions
            // thrown while getCurrentSelection runs. If the callback fires later, errors there
            // don't reach this catch.
            webView.getCurrentSelection { promise.resolve(it[0]) }
        } catch (e: Exception) {
            promise.reject("ERROR", e.message)
        }
    }

    @ReactMethod
    fun getSelectedText(reactTag: Int, callback: Callback) {
        // The elvis fires when the tag has no view, so JS still receives a reply (an empty string)
        // in that case.
        views[reactTag]?.getSelectedText(callback) ?: callback.invoke("")
    }

    @ReactMethod
    fun getAnnotations(reactTag: Int) { views[reactTag]?.emitAllAnnotations() }

    @ReactMethod
    fun removeAnnotation(reactTag: Int, annotationId: String) {
        // The view receives the id as given, with no check that it exists first.
        views[reactTag]?.removeAnnotation(annotationId)
    }

    @ReactMethod
    fun clearAllAnnotations(reactTag: Int) { views[reactTag]?.clearDecorations() }

    @ReactMethod
    fun updateCommentBubble(reactTag: Int, authorNoteContent: String?, mockCountsJSON: String?, discussionCount: Int) {
        // The arguments are forwarded unchanged. Command 26 supplies the same values from args
        // positions 0, 1 and 2.
        views[reactTag]?.updateCommentData(authorNoteContent, mockCountsJSON, discussionCount)
    }

    // MARK: - Commands map

    override fun getCommandsMap(): Map<String, Int> = mapOf(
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
     * The integer-id overload of receiveCommand is deprecated in React Native, and this annotation
     * silences that warning.
     */
    @Suppress("DEPRECATION")
    override fun receiveCommand(view: YoursWebView, commandId: Int, args: ReadableArray?) {
        // The ids must match getCommandsMap. This when has no else branch, so an id with no branch
        // does nothing.
        when (commandId) {
            // The 0 fallback applies only when args is null. A non-null but empty array still goes
            // to getInt(0).
            1 -> view.goToChapter(args?.getInt(0) ?: 0)
            2 -> view.scrollToNextPage()
            3 -> view.scrollToPreviousPage()
            4 -> view.showMenu()
            5 -> view.hideMenu()
            6 -> view.toggleMenu()
            7 -> view.toggleNightMode()
            8 -> view.notifyReaderClosed()
            9 -> view.copySelection()
            10 -> view.underlineSelection(args?.getString(0))
            11 -> view.clearSelection()
            // getReadingProgress returns no value directly. The answer comes back as an
            // onLocationChanged event from the view.
            12 -> view.emitLocationChanged()
            // The selection comes back as one onSelectionChanged, as getCurrentSelection resolves it.
            14, 15 -> view.getCurrentSelection { view.emitEvent("onSelectionChanged", it[0] as WritableMap) }
            // The annotations reach JS as events from the view, not as a return value. The
            // @ReactMethod getAnnotations works the same way.
            16 -> view.emitAllAnnotations()
            // A null args gives an empty id, which the view receives like any other id.
            17 -> view.removeAnnotation(args?.getString(0) ?: "")
            18 -> view.clearDecorations()
            19 -> view.setFontSizePercent(args?.getDouble(0) ?: 100.0)
            20 -> view.setLineHeightScale(args?.getDouble(0) ?: 1.8)
            21 -> view.setThemeIndex(args?.getInt(0) ?: 0)
            22 -> view.setPageScrollEnabled(args?.getBoolean(0) ?: false)
            // The hex string may be null, both from args and from a missing element, and it is
            // forwarded as is.
            23 -> view.setBackgroundHex(args?.getString(0))
            24 -> view.setNightModeEnabled(args?.getBoolean(0) ?: false)
            25 -> view.goToLastPage()
            // The args are positional: note content, counts JSON, then discussion count. Only the
            // count has a fallback (0), and the two strings may be null.
            26 -> view.updateCommentData(
                args?.getString(0),
                args?.getString(1),
                args?.getInt(2) ?: 0,
            )
        }
    }

    // MARK: - Helpers

    // Views by React tag, registered in addEventEmitters and removed on drop (UI thread), read by
    // the direct methods on the module thread.
    private val views = java.util.concurrent.ConcurrentHashMap<Int, YoursWebView>()

    // MARK: - Direct @ReactMethod helpers

    @ReactMethod fun applyFontSize(reactTag: Int, size: Double) { views[reactTag]?.setFontSizePercent(size) }
    @ReactMethod fun applyLineHeight(reactTag: Int, lh: Double) { views[reactTag]?.setLineHeightScale(lh) }
    @ReactMethod fun applyTheme(reactTag: Int, theme: Int) { views[reactTag]?.setThemeIndex(theme) }
    @ReactMethod fun applyScrollMode(reactTag: Int, enabled: Boolean) { views[reactTag]?.setPageScrollEnabled(enabled) }
    @ReactMethod fun applyCustomBackgroundColor(reactTag: Int, hex: String?) { views[reactTag]?.setBackgroundHex(hex) }
    /**
     * Like the command path, this sets night mode from an explicit flag rather than toggling.
     * Command 7 is the toggle.
     */
    @ReactMethod fun applyNightMode(reactTag: Int, enabled: Boolean) { views[reactTag]?.setNightModeEnabled(enabled) }
}
