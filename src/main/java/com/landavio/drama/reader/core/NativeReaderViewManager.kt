/*
 * Connects the React Native reader component to NativeReaderView. Prop setters pass each prop
 * straight to the view, and the exported bubbling event names let the view's events reach JS
 * handlers of the same name. Commands arrive in two ways: by numeric id through receiveCommand,
 * whose ids come from getCommandsMap, or through the tag-based imperative methods. The imperative
 * methods post to the main thread and look the view up in the views map. That map follows the view
 * lifecycle: a view is added once its event emitters are attached, and is removed and then
 * destroyed when React drops it.
 */
package com.landavio.drama.reader.core

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.landavio.drama.reader.NativeReaderView

/**
 * ViewManager for the native reader.
 * Uses @ReactProp setters for its props.
 */
class NativeReaderViewManager : SimpleViewManager<NativeReaderView>() {

    /**
     * Live views keyed by view.id, the React tag the imperative methods below receive. Filled in
     * addEventEmitters and emptied in onDropViewInstance, so a lookup for an unknown or dropped
     * tag yields null and the call does nothing. Only used on the UI thread: the imperative
     * methods, which the bridge calls on its native-modules thread, post their lookup there.
     */
    private val views = mutableMapOf<Int, NativeReaderView>()
    /**
     * Bound to the main looper, so any block posted through it runs on the UI thread, the only
     * thread that touches views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * JS has to reference the native component by exactly this string, or the component will not
     * resolve.
     */
    override fun getName(): String = VIEW_NAME

    @ReactProp(name = "chapter")
    fun setChapter(view: NativeReaderView, data: ReadableMap?) {
        view.setChapter(data)
    }

    @ReactProp(name = "prevChapter")
    fun setPrevChapter(view: NativeReaderView, data: ReadableMap?) {
        view.setPrevChapter(data)
    }

    @ReactProp(name = "nextChapter")
    fun setNextChapter(view: NativeReaderView, data: ReadableMap?) {
        view.setNextChapter(data)
    }

    @ReactProp(name = "hasPrevChapter", defaultBoolean = false)
    fun setHasPrevChapter(view: NativeReaderView, has: Boolean) {
        view.setHasPrevChapter(has)
    }

    @ReactProp(name = "hasNextChapter", defaultBoolean = false)
    fun setHasNextChapter(view: NativeReaderView, has: Boolean) {
        view.setHasNextChapter(has)
    }

    @ReactProp(name = "theme")
    fun setTheme(view: NativeReaderView, theme: String?) {
        view.setTheme(theme)
    }

    /**
     * When JS unsets fontSize, the setter receives 16 rather than keeping the last value, and the
     * same reset-to-default holds for every prop here that declares a default.
     */
    @ReactProp(name = "fontSize", defaultInt = 16)
    fun setFontSize(view: NativeReaderView, size: Int) {
        view.setFontSize(size)
    }

    @ReactProp(name = "lineHeight", defaultDouble = 1.8)
    fun setLineHeight(view: NativeReaderView, lh: Double) {
        // JS numbers arrive as Double, and the view takes a Float, so the value is narrowed here;
        // an unset prop gives 1.8f.
        view.setLineHeight(lh.toFloat())
    }

    @ReactProp(name = "pageMode")
    fun setPageMode(view: NativeReaderView, mode: String?) {
        view.setPageMode(mode)
    }

    @ReactProp(name = "customBackgroundColor")
    fun setCustomBackgroundColor(view: NativeReaderView, hex: String?) {
        view.setCustomBackgroundColor(hex)
    }

    @ReactProp(name = "topInset", defaultInt = 0)
    fun setTopInset(view: NativeReaderView, dp: Int) {
        // The inset is forwarded unconverted in dp, and the view's Dp setter owns any conversion
        // to pixels.
        view.setTopInsetDp(dp)
    }

    @ReactProp(name = "bottomInset", defaultInt = 0)
    fun setBottomInset(view: NativeReaderView, dp: Int) {
        view.setBottomInsetDp(dp)
    }

    @ReactProp(name = "coverImageUrl")
    fun setCoverImageUrl(view: NativeReaderView, url: String?) {
        view.setCoverImageUrl(url)
    }

    @ReactProp(name = "coverInfo")
    fun setCoverInfo(view: NativeReaderView, data: ReadableMap?) {
        view.setCoverInfo(data)
    }

    @ReactProp(name = "authorAvatarUrl")
    fun setAuthorAvatarUrl(view: NativeReaderView, url: String?) {
        // A null or removed prop is stored as an empty string, so the view never receives null for
        // this field; authorName below does the same.
        view.authorAvatarUrl = url ?: ""
    }

    @ReactProp(name = "authorName")
    fun setAuthorName(view: NativeReaderView, name: String?) {
        view.authorName = name ?: ""
    }

    @ReactProp(name = "authorCommentFlags")
    fun setAuthorCommentFlags(view: NativeReaderView, flags: ReadableArray?) {
        view.setAuthorCommentFlags(flags)
    }

    @ReactProp(name = "commentCounts")
    fun setCommentCounts(view: NativeReaderView, counts: ReadableArray?) {
        view.setCommentCounts(counts)
    }

    @ReactProp(name = "commentsDisabled", defaultBoolean = false)
    fun setCommentsDisabled(view: NativeReaderView, disabled: Boolean) {
        // Unlike most props, this one and discussionCount are plain property assignments rather
        // than setter calls.
        view.commentsDisabled = disabled
    }

    @ReactProp(name = "highlights")
    fun setHighlights(view: NativeReaderView, data: ReadableArray?) {
        view.setHighlights(data)
    }

    @ReactProp(name = "adEnabled", defaultBoolean = false)
    fun setAdEnabled(view: NativeReaderView, enabled: Boolean) {
        view.setAdEnabled(enabled)
    }

    @ReactProp(name = "adInterval", defaultInt = 5)
    fun setAdInterval(view: NativeReaderView, interval: Int) {
        view.setAdInterval(interval)
    }

    @ReactProp(name = "adPageOffset", defaultInt = 0)
    fun setAdPageOffset(view: NativeReaderView, offset: Int) {
        view.setAdPageOffset(offset)
    }

    @ReactProp(name = "discussionCount", defaultInt = 0)
    fun setDiscussionCount(view: NativeReaderView, count: Int) {
        view.discussionCount = count
    }

    override fun createViewInstance(reactContext: ThemedReactContext): NativeReaderView {
        return NativeReaderView(reactContext)
    }

    override fun addEventEmitters(reactContext: ThemedReactContext, view: NativeReaderView) {
        super.addEventEmitters(reactContext, view)
        // Keying on view.id here relies on the view already carrying its React tag by the time
        // addEventEmitters runs.
        views[view.id] = view
    }

    override fun onDropViewInstance(view: NativeReaderView) {
        // The view is removed from the map before it is destroyed, so an imperative call posted
        // after the drop finds null instead of a destroyed view.
        views.remove(view.id)
        view.destroy()
        super.onDropViewInstance(view)
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any>? {
        // Each event's bubbled registration name equals its event name, so an event the view
        // dispatches as "onCommentTap" reaches the JS prop onCommentTap; the view must dispatch
        // events under these exact keys.
        return mapOf(
            "onReady" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onReady")),
            "onPageChanged" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onPageChanged")),
            "onPageSignature" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onPageSignature")),
            "onTapCenter" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onTapCenter")),
            "onTextSelection" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onTextSelection")),
            "onChapterEnd" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChapterEnd")),
            "onPrevChapterReq" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onPrevChapterReq")),
            "onNextChapterReq" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onNextChapterReq")),
            "onScrollChapterAdvance" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onScrollChapterAdvance")),
            "onScrollChapterRetreat" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onScrollChapterRetreat")),
            "onCommentTap" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onCommentTap")),
            "onNoteMarkerTap" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onNoteMarkerTap")),
            "onAuthorNoteTap" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onAuthorNoteTap")),
            "onCoverTap" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onCoverTap")),
            "onScrollProgress" to MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onScrollProgress"))
        )
    }

    override fun getCommandsMap(): Map<String, Int> {
        // These ids must match the branches of receiveCommand; for example, JS sending "gotoPage"
        // resolves to 3, which calls goToPage with the first argument.
        return mapOf(
            "nextPage" to 1,
            "prevPage" to 2,
            "gotoPage" to 3,
            "setCommentCounts" to 4,
            "clearSelection" to 5,
            "startAutoScroll" to 6,
            "stopAutoScroll" to 7,
            "activateBannerAd" to 8,
            "deactivateBannerAd" to 9
        )
    }

    /**
     * Unknown ids are ignored. With null or empty args, gotoPage goes to page 0, startAutoScroll
     * uses 60f and activateBannerAd uses 0.
     */
    override fun receiveCommand(view: NativeReaderView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            1 -> view.nextPage()
            2 -> view.prevPage()
            // takeIf rejects an empty array so getInt(0) is never read out of range: args [12] go
            // to page 12, while [] or null go to page 0.
            3 -> view.goToPage(args?.takeIf { it.size() > 0 }?.getInt(0) ?: 0)
            4 -> view.setCommentCounts(args?.takeIf { it.size() > 0 }?.getArray(0))
            5 -> view.clearSelection()
            // The speed is read as a Double and narrowed, so [45.5] gives 45.5f; the
            // startAutoScroll command is served by flingScroll.
            6 -> view.flingScroll(args?.takeIf { it.size() > 0 }?.getDouble(0)?.toFloat() ?: 60f)
            7 -> view.stopAutoScroll()
            // This follows the same empty-or-null rule as gotoPage: [3] gives activateBanner(3),
            // and no argument gives 0.
            8 -> view.activateBanner(args?.takeIf { it.size() > 0 }?.getInt(0) ?: 0)
            9 -> view.deactivateBanner()
        }
    }

    // Commands exposed for imperative calls
    @com.facebook.react.bridge.ReactMethod
    fun nextPage(reactTag: Int) {
        // The lookup happens when the posted block runs, not when the call arrives, so a view
        // dropped in between is skipped silently.
        mainHandler.post { views[reactTag]?.nextPage() }
    }

    @com.facebook.react.bridge.ReactMethod
    fun prevPage(reactTag: Int) {
        mainHandler.post { views[reactTag]?.prevPage() }
    }

    @com.facebook.react.bridge.ReactMethod
    fun gotoPage(reactTag: Int, page: Int) {
        // Unlike command 3, the page number is passed through as-is, with no default or range
        // check here.
        mainHandler.post { views[reactTag]?.goToPage(page) }
    }

    @com.facebook.react.bridge.ReactMethod
    fun setCommentCounts(reactTag: Int, counts: ReadableArray?) {
        // counts may be null and is forwarded unchanged, so null handling is left to the view's
        // setCommentCounts.
        mainHandler.post { views[reactTag]?.setCommentCounts(counts) }
    }

    companion object {
        const val VIEW_NAME = "NativeReaderView"
    }
}
