/*
 * Renders one chapter in a WebView as HTML laid out in horizontal CSS columns, and links it to
 * React Native through prop setters, commands and emitted events. Loading a chapter builds the
 * page. onPageFinished then runs onPageLoaded, which reapplies font, colors and column width,
 * injects the helper scripts, restores saved underlines and measures pages. Page position comes
 * back from JS through JsBridge and reportPageInfo into currentPage, totalPages, atFirstPage and
 * atLastPage. dispatchTouchEvent reads those flags to decide when an edge swipe slides to a
 * neighboring chapter view. Underlines are kept in a list mirrored to SharedPreferences under a
 * book/chapter key, and a 200 ms polling loop turns selection changes into events.
 */
package com.landavio.drama.readium

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * YoursWebView — WebView-based reader with CSS columns pagination.
 */
class YoursWebView(context: Context) : FrameLayout(context) {

    // ──────────────────────────────────────────────────────────
    // State
    // ──────────────────────────────────────────────────────────

    private var webView: WebView? = null
    /**
     * Last payload given to setEpubData; loadChapter works from the argument, so this copy is only
     * kept.
     */
    private var epubData: ReadableMap? = null
    /**
     * A non-null value makes setEpubData skip loadChapter for incoming data.
     */
    private var fileUrl: String? = null
    /**
     * Tracks the polling state for setIsActive; starts true because init already starts polling.
     */
    private var isActive: Boolean = true
    /**
     * Read only by applyBackgroundColor, and only after customBackgroundColor and isNightMode; any
     * index other than 1 or 2 renders as light.
     */
    private var theme: Int = 0                     // 0=light, 1=night, 2=sepia
    /**
     * True turns #reader-root from column pagination into one tall block that #reader-scroll
     * scrolls vertically; see applyColumnWidth.
     */
    private var scrollEnabled: Boolean = false
    /**
     * A hex string that, when set, overrides both theme and night mode in applyBackgroundColor.
     */
    private var customBackgroundColor: String? = null
    private var isNightMode: Boolean = false
    /**
     * One-shot flag: onPageLoaded resets it to false and scrolls to the last page once pagination
     * has settled.
     */
    var openAtLastPage: Boolean = false
    @Volatile internal var atLastPage: Boolean = false
    /**
     * Shown in the chapter-end discussion counter by injectMockCountsScript.
     */
    var chapterDiscussionCount: Int = 0
    /**
     * Starts true, so a fresh view treats a right swipe as a move to the previous chapter until
     * page info arrives.
     */
    @Volatile internal var atFirstPage: Boolean = true

    // 手势翻页状态
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    /**
     * Becomes true once a boundary swipe is recognized; from then on MOVE and UP events are
     * consumed here and no longer reach the WebView.
     */
    private var isSwiping: Boolean = false
    /**
     * Neighboring view slid in next to this one during a boundary swipe; null when
     * findAdjacentView finds no sibling.
     */
    private var swipeTargetView: View? = null
    /**
     * True for a right swipe from the first page, which parks the neighbor one width to the left.
     */
    private var swipeToPrevious: Boolean = false

    /**
     * Pixel offset of the current page, computed by reportPageInfo as (currentPage - 1) * width
     * and floored at 0.
     */
    private var scrollOffset: Int = 0
    /**
     * scrollWidth of #reader-scroll from the last reportPageInfo run.
     */
    private var totalScrollWidth: Int = 0

    /**
     * Echoed back in onChapterChanged; this view never derives it from the payload.
     */
    private var currentChapterIndex: Int = 0
    /**
     * Handle to the polling loop, so stopSelectionPolling can cancel it and a second start
     * replaces the first.
     */
    private var selectionPollingJob: Job? = null

    // Latest selection snapshot
    private var lastSelectionSnapshot: String? = null

    // Cached chapter metadata (emitted via messages)
    private var currentChapterTitle: String = ""
    @Volatile private var currentPage: Int = 1
    @Volatile private var totalPages: Int = 1

    // Annotation storage: list of decorations injected in current chapter
    internal data class YrDecoration(
        val id: String,
        val pid: String?,
        val startOffset: Int,
        val endOffset: Int,
        val text: String,
        val style: String,
        val tintHex: String?,
    )
    /**
     * Holds only the loaded chapter's decorations. loadChapter clears it, and restoreDecorations
     * refills it from storage after the page loads.
     */
    private val decorations = mutableListOf<YrDecoration>()
    /**
     * Basis of the storage key, set to 'bookTitle::chapterTitle' in loadChapter; two chapters with
     * the same book and chapter titles share saved decorations.
     */
    private var decorationScope: String = ""

    // Coroutine scope for async JS evaluation
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ──────────────────────────────────────────────────────────
    // React props
    // ──────────────────────────────────────────────────────────

    private var fontSize: Double = 100.0          // percent
    /**
     * Unitless CSS line-height, applied to the root element by applyFontSettings.
     */
    private var lineHeight: Double = 1.8

    // 段评气泡数据（注入 JS 使用）
    var bubbleMockCountsJSON: String = "{}"   // {pid: count, ...}
    var cachedAuthorNoteContent: String = ""   // 作者有话说

    // ──────────────────────────────────────────────────────────
    // Init
    // ──────────────────────────────────────────────────────────

    init {
        // Fills the parent, so the MATCH_PARENT WebView child gets the whole reader area.
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
        )
        setBackgroundColor(Color.WHITE)
        // This call is static and enables remote debugging for every WebView in the process, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(true)
        // Polling starts before any WebView exists; each tick is skipped until ensureWebView
        // creates one.
        startSelectionPolling()
    }

    // ──────────────────────────────────────────────────────────
    // Public setters
    // ──────────────────────────────────────────────────────────

    fun setIsActive(active: Boolean) {
        val wasActive = isActive
        this.isActive = active
        Log.d("YoursWebView", "setIsActive: $wasActive -> $active")
        // Only a real change starts or stops polling, so repeated calls with the same value just
        // log.
        if (active && !wasActive) {
            startSelectionPolling()
        } else if (!active && wasActive) {
            stopSelectionPolling()
        }
    }

    fun setIsAtFirstPage(value: Boolean) {
        // 不在 setter 里改 atFirstPage，状态由 reportPageInfo / onPageInfoChange 管理
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        // Takes effect at once when a page is loaded; without a WebView, onPageLoaded applies it
        // after the next load.
        applyColumnWidth()
    }

    // 分页容器 #reader-root：scrollEnabled=true 时不分栏、随内容增高，由 #reader-scroll 纵向滚动；否则按 #reader-scroll 的 clientWidth 分栏
    private fun applyColumnWidth() {
        val wv = webView ?: return
        // With scrolling on, columns become 'auto' and the height grows with the content, so
        // #reader-scroll scrolls vertically. With it off, the column width is pinned to the scroll
        // box's clientWidth in pixels, and the inline height and overflow are cleared back to the
        // stylesheet values.
        val css = "(function(){var s=document.getElementById('reader-scroll'),el=document.getElementById('reader-root');if(s&&el){var on=$scrollEnabled;el.style.columnWidth=on?'auto':s.clientWidth+'px';el.style.height=on?'auto':'';s.style.overflowY=on?'auto':'';}})();"
        wv.evaluateJavascript(css, null)
    }

    fun setEpubData(data: ReadableMap?) {
        Log.d("YoursWebView", "setEpubData: hasData=${data != null}")
        epubData = data
        // Undoes the hidden, shifted state left by a completed boundary swipe (emitSwipeEnded), so
        // the view is visible again when new data arrives.
        alpha = 1f
        translationX = 0f
        // A null payload blanks the page; non-null data loads only while no file URL has been set.
        if (data != null && fileUrl == null) {
            loadChapter(data)
        } else if (data == null) {
            clearContent()
        }
    }

    fun setFileUrl(url: String?) {
        fileUrl = url
    }

    fun setTheme(idx: Int) {
        theme = idx
        applyBackgroundColor()
    }

    fun setFontSize(size: Double) {
        fontSize = size
        applyFontSettings()
    }

    fun setLineHeight(lh: Double) {
        lineHeight = lh
        applyFontSettings()
    }

    fun setIsNightMode(night: Boolean) {
        isNightMode = night
        applyBackgroundColor()
    }

    /**
     * Same effect as setIsNightMode; both names write the same flag.
     */
    fun setNightModeEnabled(enabled: Boolean) {
        isNightMode = enabled
        applyBackgroundColor()
    }

    /**
     * Same effect as setTheme.
     */
    fun setThemeIndex(idx: Int) {
        theme = idx
        applyBackgroundColor()
    }

    fun setBackgroundHex(hex: String?) {
        customBackgroundColor = hex
        applyBackgroundColor()
    }

    /**
     * Same effect as setBackgroundHex.
     */
    fun setCustomBackgroundColor(hex: String?) {
        customBackgroundColor = hex
        applyBackgroundColor()
    }

    /**
     * Same effect as setFontSize; the value is a percentage of the 18px base.
     */
    fun setFontSizePercent(size: Double) {
        fontSize = size
        applyFontSettings()
    }

    /**
     * Same effect as setLineHeight.
     */
    fun setLineHeightScale(lh: Double) {
        lineHeight = lh
        applyFontSettings()
    }

    /**
     * Same effect as setScrollEnabled.
     */
    fun setPageScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        applyColumnWidth()
    }

    fun setCurrentChapterIndex(index: Int) {
        // Stored only for the onChapterChanged event sent after the next page load.
        currentChapterIndex = index
    }

    fun setCurrentChapterTitle(title: String?) {
        // loadChapter overwrites this with the title taken from the payload.
        currentChapterTitle = title ?: ""
    }

    // 段评气泡数据 + 当前章讨论数 + 作者有话说，一次性更新
    fun updateCommentData(authorNoteContent: String?, mockCountsJSON: String?, discussionCount: Int) {
        // Null inputs fall back to '{}' and '' so the injected JS always gets parseable JSON and a
        // string.
        this.bubbleMockCountsJSON = mockCountsJSON ?: "{}"
        this.cachedAuthorNoteContent = authorNoteContent ?: ""
        this.chapterDiscussionCount = discussionCount
        // Does nothing while no WebView exists; onPageLoaded injects the stored values after the
        // next load.
        injectMockCountsScript()   // 把新 mockCounts 喂给 JS，触发气泡刷新
    }

    // ──────────────────────────────────────────────────────────
    // Commands
    // ──────────────────────────────────────────────────────────

    fun getSelectedText(callback: Callback?) {
        // Runs on the main dispatcher. The callback gets an empty string when there is no WebView
        // or the evaluation gives null.
        scope.launch {
            val wv = webView
            if (wv == null) { callback?.invoke(""); return@launch }
            val result = evaluateStringAsync(wv, "(function(){var s=window.getSelection();return s?s.toString():'';})();")
            callback?.invoke(result ?: "")
        }
    }

    fun clearSelection() {
        webView?.evaluateJavascript("(function(){var s=window.getSelection();if(s){s.removeAllRanges();}})();", null)
        // Dropping the cached snapshot makes the next polling tick emit again for any selection it
        // still finds.
        lastSelectionSnapshot = null
    }

    fun showMenu() {
        // Menu commands are passed to JS as onReaderEvent with the command name; this view draws
        // no menu itself.
        emitReaderEvent("show_menu")
    }

    fun hideMenu() {
        emitReaderEvent("hide_menu")
    }

    fun toggleMenu() {
        emitReaderEvent("toggle_menu")
    }

    fun notifyReaderClosed() {
        emitReaderEvent("reader_closed")
    }

    fun toggleNightMode() {
        emitReaderEvent("toggle_night_mode")
    }

    fun goToChapter(index: Int) {
        // Chapter navigation is left to the host; this method only logs.
        Log.w("YoursWebView", "cmdGoToChapter($index) not supported (WebView mode)")
    }

    fun goToLastPage() {
        scope.launch {
            // Waits for scrollWidth to settle first, since scrolling while columns are still
            // forming could stop short of the real last page. The 100 ms pause gives the smooth
            // scroll time before page numbers are read.
            waitForPaginationStable()
            scrollToLastPage()
            delay(100)
            reportPageInfo()
        }
    }

    fun copySelection() {
        val wv = webView ?: return
        // The text comes back through the JS bridge rather than as the evaluation result, and
        // onCopyRequested puts it on the clipboard. Collapsed or empty selections copy nothing.
        wv.evaluateJavascript("(function(){var s=window.getSelection();if(s&&!s.isCollapsed){var t=s.toString();if(t){window.__yrNativeBridge&&window.__yrNativeBridge.onCopyRequested&&window.__yrNativeBridge.onCopyRequested(t);}}})();", null)
    }

    fun clearDecorations() {
        // Memory and storage are cleared before the WebView check, so the stored entry for this
        // chapter is emptied even without a page.
        decorations.clear()
        persistDecorations()
        val wv = webView ?: return
        // Each wrapper is replaced by a plain text node holding its text. normalize then merges
        // neighboring text nodes, so later offset-based range lookups see one run of text.
        wv.evaluateJavascript("(function(){var els=document.querySelectorAll('.yr-decoration');for(var i=0;i<els.length;i++){var p=els[i].parentNode;p.replaceChild(document.createTextNode(els[i].textContent),els[i]);p.normalize();}})();", null)
    }

    fun emitAllAnnotations() {
        // Replays every in-memory decoration as onAnnotationAdded, in the same payload shape
        // underlineSelection emits.
        for (dec in decorations) {
            val params = Arguments.createMap().apply {
                putString("id", dec.id)
                putString("tintHex", dec.tintHex ?: "")
                putMap("locatorJSON", Arguments.createMap().apply {
                    if (dec.pid != null) putString("pid", dec.pid)
                    putInt("startOffset", dec.startOffset)
                    putInt("endOffset", dec.endOffset)
                    putString("text", dec.text)
                    putString("style", dec.style)
                })
            }
            emitEvent("onAnnotationAdded", params)
        }
    }

    fun getCurrentSelection(callback: Callback?) {
        // 读取 WebView 当前选区
        val wv = webView ?: run {
            callback?.invoke(Arguments.createMap().apply { putBoolean("hasSelection", false) })
            return
        }
        scope.launch {
            // The frame is measured against #reader-root, which moves left as the scroller
            // scrolls, so x is a position in the whole column strip. Example: on page 2 with width
            // 1080, root left is -1080 and a selection at left 100 gives x = 1180.
            val js = "(function(){var s=window.getSelection();if(!s||s.isCollapsed)return null;var t=s.toString();if(!t)return null;var r=s.getRangeAt(0).getBoundingClientRect();var root=document.getElementById('reader-root');var rr=root?root.getBoundingClientRect():{left:0,top:0};var c=s.getRangeAt(0).commonAncestorContainer;while(c&&c.nodeType!==1)c=c.parentNode;var p=c?c.closest&&c.closest('p[data-pid]'):null;return JSON.stringify({text:t,x:r.left-rr.left,y:r.top-rr.top,w:r.width,h:r.height});})();"
            val jsonStr = evaluateStringAsync(wv, js)
            val map = if (jsonStr.isNullOrEmpty()) {
                Arguments.createMap().apply { putBoolean("hasSelection", false) }
            } else {
                try {
                    val o = JSONObject(jsonStr)
                    Arguments.createMap().apply {
                        putBoolean("hasSelection", true)
                        putString("text", o.optString("text"))
                        putMap("frame", Arguments.createMap().apply {
                            putDouble("x", o.optDouble("x"))
                            putDouble("y", o.optDouble("y"))
                            putDouble("width", o.optDouble("w"))
                            putDouble("height", o.optDouble("h"))
                        })
                    }
                } catch (e: Exception) {
                    Arguments.createMap().apply { putBoolean("hasSelection", false) }
                }
            }
            callback?.invoke(map)
        }
    }

    fun underlineSelection(tintHex: String?) {
        // 划线当前选区
        scope.launch {
            val wv = webView ?: return@launch
            // Offsets count characters from the start of the enclosing p[data-pid] (or from the
            // start container when there is none) to each end of the selection. Example: selecting
            // 'world' in a paragraph reading 'Hello world' gives start 6 and end 11.
            val selJson = evaluateStringAsync(wv, "(function(){var s=window.getSelection();if(!s||s.isCollapsed)return null;var c=s.getRangeAt(0).commonAncestorContainer;while(c&&c.nodeType!==1)c=c.parentNode;var p=c?c.closest&&c.closest('p[data-pid]'):null;var g=s.getRangeAt(0),r=document.createRange();r.setStart(p||g.startContainer,0);r.setEnd(g.startContainer,g.startOffset);var a=r.toString().length;r.setEnd(g.endContainer,g.endOffset);return JSON.stringify({pid:p?p.getAttribute('data-pid'):null,start:a,end:r.toString().length,text:s.toString()});})();")

            if (selJson.isNullOrEmpty()) {
                Log.w("YoursWebView", "cmdUnderlineSelection: no selection")
                return@launch
            }
            val sel = try {
                JSONObject(selJson)
            } catch (e: Exception) {
                null
            } ?: return@launch
            // An empty or missing pid becomes null. Such a decoration is still stored and emitted,
            // but __yrFindRange returns no range for it when it is replayed.
            val pid = sel.optString("pid").takeIf { it.isNotEmpty() }
            val sOff = sel.optInt("start")
            val eOff = sel.optInt("end")
            val text = sel.optString("text")
            // Zero-length or reversed offsets, or empty text, add nothing and emit no event.
            if (eOff > sOff && text.isNotEmpty()) {
                val id = UUID.randomUUID().toString()
                val dec = YrDecoration(
                    id = id, pid = pid, startOffset = sOff, endOffset = eOff,
                    text = text, style = "underline", tintHex = tintHex,
                )
                // Order: add to the list, render it, clear the selection, persist so storage
                // matches the list, then notify JS.
                decorations.add(dec)
                injectDecoration(dec)
                clearSelection()
                persistDecorations()
                val params = Arguments.createMap().apply {
                    putString("id", id)
                    putString("tintHex", tintHex ?: "")
                    putMap("locatorJSON", Arguments.createMap().apply {
                        if (pid != null) putString("pid", pid)
                        putInt("startOffset", sOff)
                        putInt("endOffset", eOff)
                        putString("text", text)
                        putString("style", "underline")
                    })
                }
                emitEvent("onAnnotationAdded", params)
            }
        }
    }

    fun removeAnnotation(id: String) {
        // Memory and storage are updated first; only the DOM unwrapping below needs the WebView.
        decorations.removeAll(RemoveAnnotationFilter(id))
        persistDecorations()
        val wv = webView ?: return
        // id 放进单引号 JS 字符串 → 转义单引号与反斜杠
        val safeId = id.replace("\\", "\\\\").replace("'", "\\'")
        // Matches the per-id class, so every wrapper piece of one decoration is unwrapped,
        // including one built by the extract fallback.
        wv.evaluateJavascript("(function(){var els=document.querySelectorAll('.yr-dec-'+'$safeId');for(var i=0;i<els.length;i++){var p=els[i].parentNode;p.replaceChild(document.createTextNode(els[i].textContent),els[i]);p.normalize();}})();", null)
    }

    fun scrollToNextPage() {
        val wv = webView ?: return
        // Scrolls by exactly one clientWidth, which with the pinned column width is one page. Page
        // numbers then come from the scroll listener installed by injectBubbleScript.
        wv.evaluateJavascript("(function(){var s=document.getElementById('reader-scroll');if(s&&s.clientWidth>0){s.scrollBy(s.clientWidth,0);}})();", null)
    }

    fun scrollToPreviousPage() {
        val wv = webView ?: return
        wv.evaluateJavascript("(function(){var s=document.getElementById('reader-scroll');if(s&&s.clientWidth>0){s.scrollBy(-s.clientWidth,0);}})();", null)
    }

    fun emitLocationChanged() {
        emitEvent("onLocationChanged", Arguments.createMap().apply {
            // Reports the cached numbers without querying the page; progress is currentPage /
            // totalPages, so page 3 of 12 gives 0.25.
            val progress = if (totalPages > 0) currentPage.toDouble() / totalPages else 0.0
            putDouble("progress", progress)
            putInt("currentPage", currentPage)
            putInt("totalPages", totalPages)
        })
    }

    // Cancels pending work and tears down the WebView
    fun cleanup() {
        // Cancelling the scope also ends selection polling and any pending page-report or
        // last-page jobs. A cancelled scope cannot launch again, so this view is not reusable
        // after cleanup.
        scope.cancel()
        val wv = webView
        if (wv != null) {
            (wv.parent as? ViewGroup)?.removeView(wv)
            // The WebView is detached from its parent before destroy.
            wv.destroy()
        }
        webView = null
    }

    // ──────────────────────────────────────────────────────────
    // Content loading
    // ──────────────────────────────────────────────────────────

    private fun loadChapter(data: ReadableMap) {
        // The WebView is created on first use, so none exists before content arrives.
        ensureWebView()

        // Reads chapters[0].title, xhtmlBody and content, plus title and currentChapterTitle at
        // the top level of the payload.
        val chapters = data.getArray("chapters")
        val currentChapter = chapters?.takeIf { it.size() > 0 }?.getMap(0)  // only the first chapter is rendered

        // Title fallback order: chapter title, then top-level currentChapterTitle, then 'Chapter'.
        val title = currentChapter?.getString("title") ?: data.getString("currentChapterTitle") ?: "Chapter"
        val xhtmlBody = if (currentChapter?.hasKey("xhtmlBody") == true) currentChapter.getString("xhtmlBody") else null
        val content = currentChapter?.getString("content") ?: ""
        val bookTitle = data.getString("title") ?: "Untitled"

        Log.d("YoursWebView", "loadChapter: bookTitle=$bookTitle, chapterTitle=$title, contentLen=${content.length}, hasXhtml=${!xhtmlBody.isNullOrEmpty()}, chaptersCount=${chapters?.size() ?: 0}, webView=${webView != null}, width=$width, height=$height")

        currentChapterTitle = title
        // Set before the page loads, because restoreDecorations in onPageLoaded reads storage
        // under this key.
        decorationScope = "$bookTitle::$title"
        // Stops the previous chapter's decorations from being replayed or saved under the new
        // chapter's key.
        decorations.clear()

        // 若有 XHTML 原文，保留其中的 data-pid 供 decoration 回放
        val htmlBody = if (!xhtmlBody.isNullOrEmpty()) {
            xhtmlBodyToHtml(xhtmlBody)
        } else {
            plainTextToHtml(content)
        }
        val html = buildChapterHtml(title, htmlBody)
        Log.d("YoursWebView", "loadChapter: htmlLen=${html.length}, bodyLen=${htmlBody.length}, htmlPreview=${html.take(150).replace("\n", "\\n")}")
        // Loading is asynchronous; the rest of the setup waits for onPageFinished, which calls
        // onPageLoaded.
        webView?.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null)
        Log.d("YoursWebView", "loadChapter: loadDataWithBaseURL dispatched")
    }

    private fun plainTextToHtml(content: String): String {
        // 纯文本：按 \n\n 切分段落
        val sb = StringBuilder()
        // Blocks separated by a blank line become paragraphs. Runs of three or more newlines
        // create empty pieces that are trimmed and dropped: 'a\n\n\n\nb' gives paragraphs 'a' and
        // 'b'. Single newlines stay inside a paragraph.
        val paragraphs = content.split("\n\n").map { it.trim() }.filter { it.isNotEmpty() }
        paragraphs.forEach { text ->
            sb.append("<p>")
            // Escaped because this text is raw. These paragraphs have no data-pid, so they get no
            // comment bubbles and no replayable decorations.
            sb.append(escapeHtml(text))
            sb.append("</p>\n")
        }
        // 末尾章尾：本章讨论 + 作者有话说
        sb.append(chapterEndHtml())
        return sb.toString()
    }

    // 章尾评论模块 HTML；讨论区点击由 injectBubbleScript 绑定
    private fun chapterEndHtml(): String {
        // The count and author-note elements start at zero and empty; injectMockCountsScript fills
        // them by class name after load.
        return """<div class="yr-chapter-end">
<div class="yr-discuss-header">
<span class="yr-discuss-title">本章讨论</span>
<span class="yr-discuss-right">
<span class="yr-discuss-count">0条讨论</span>
<span class="yr-discuss-arrow">›</span>
</span>
</div>
<div class="yr-author-section">
<div class="yr-author-header">
<span class="yr-author-avatar">✎</span>
<span class="yr-author-name">作者</span>
<span class="yr-author-label">作者有话说</span>
</div>
<p class="yr-author-content"></p>
</div>
</div>"""
    }

    private fun xhtmlBodyToHtml(xhtmlBody: String): String {
        // 只取 XHTML 中的 <p>，属性里仅保留 data-pid
        val sb = StringBuilder()
        // Non-greedy and dot-matches-all, so a paragraph may span lines and ends at its own </p>.
        // Everything outside <p> elements, headings included, is dropped, and inner markup is
        // copied unescaped.
        val pRegex = "<p\\b([^>]*)>(.*?)</p>".toRegex(setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        for (m in pRegex.findAll(xhtmlBody)) {
            val attrs = m.groupValues[1]
            val inner = m.groupValues[2]
            // Example: '<p class="x" data-pid="p7">Hi</p>' becomes '<p data-pid="p7">Hi</p>'.
            sb.append("<p").append(extractDataPidAttr(attrs)).append(">")
            sb.append(inner)
            sb.append("</p>\n")
        }

        // 末尾章尾：本章讨论 + 作者有话说
        sb.append(chapterEndHtml())
        return sb.toString()
    }

    private fun extractDataPidAttr(attrs: String): String {
        // Only a double-quoted data-pid is recognized, and its value is copied as-is; no match
        // gives no attribute.
        val m = """data-pid="([^"]+)"""".toRegex().find(attrs) ?: return ""
        return """ data-pid="${m.groupValues[1]}""""
    }

    private fun escapeHtml(text: String): String {
        // '&' is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return text
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    private fun buildChapterHtml(title: String, body: String): String {
        // Escaped once and used in both <title> and the <h1>.
        val safeTitle = escapeHtml(title)
        // The stylesheet sets the baseline: #reader-scroll is a viewport-high horizontal scroller
        // with hidden scrollbars, and #reader-root lays content into 100vw columns with no gap, so
        // one column equals one page. The chapter-end block is kept from breaking across columns.
        return """
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no"/>
<title>$safeTitle</title>
<style>

html {
  margin: 0;
  padding: 0;
  height: 100vh;
  overflow: hidden;
  background: #FFFFFF;
  color: #000000;
  font-family: "SimSun", "宋体", -apple-system, BlinkMacSystemFont, sans-serif;
  font-size: 18px;
  line-height: 1.8;
  -webkit-text-size-adjust: 100%;
  -webkit-tap-highlight-color: transparent;
}

body {
  margin: 0;
  padding: 0;
}

/* 外层可滚动容器：原生触摸滚动（跟手、惯性、零延迟） */
#reader-scroll {
  height: 100vh;
  overflow-x: auto;
  overflow-y: hidden;
  -webkit-overflow-scrolling: touch;
  scrollbar-width: none;
}
#reader-scroll::-webkit-scrollbar { display: none; }

/* 内容容器：CSS columns 分页 */
#reader-root {
  height: 100vh;
  column-width: 100vw;
  column-gap: 0;
  -webkit-column-width: 100vw;
  -webkit-column-gap: 0;
}

h1 {
  text-align: center;
  font-size: 1.5em;
  font-weight: bold;
  margin: 1em 0;
  padding: 0 1em;
  break-after: avoid;
  -webkit-column-break-after: avoid;
}

p {
  text-indent: 2em;
  margin: 0.5em 0;
  padding: 0 1em;
  break-inside: auto;
}

/* 章末：本章讨论 + 作者有话说 */
.yr-chapter-end {
  margin-top: 2.5em;
  padding: 1.5em 1em 0 1em;
  border-top: 1px solid #D4B89A;
  break-inside: avoid;
  -webkit-column-break-inside: avoid;
}

.yr-discuss-header {
  display: flex;
  align-items: center;
  justify-content: space-between;
  padding: 10px 14px;
  background: #EDE3D5;
  border-radius: 10px;
  margin-bottom: 12px;
  cursor: pointer;
  -webkit-tap-highlight-color: transparent;
}

.yr-discuss-title {
  font-size: 1em;
  font-weight: bold;
  color: #3C2415;
}

.yr-discuss-right {
  display: flex;
  align-items: center;
  gap: 4px;
}

.yr-discuss-count {
  font-size: 0.8em;
  color: #8B6F47;
}

.yr-discuss-arrow {
  font-size: 0.9em;
  color: #8B6F47;
}

.yr-author-section {
  margin-top: 20px;
}

.yr-author-header {
  display: flex;
  align-items: center;
  margin-bottom: 10px;
}

.yr-author-avatar {
  width: 32px;
  height: 32px;
  border-radius: 50%;
  background: #C4A97D;
  margin-right: 10px;
  display: inline-flex;
  align-items: center;
  justify-content: center;
  font-size: 16px;
  color: #FFF;
}

.yr-author-name {
  font-size: 0.95em;
  font-weight: 600;
  color: #3C2415;
}

.yr-author-label {
  font-size: 0.75em;
  color: #8B6F47;
  margin-left: 6px;
}

.yr-author-content {
  font-size: 0.88em;
  color: #5A3C2B;
  line-height: 1.7;
  text-indent: 0;
  margin: 0;
}

.yr-comment-bubble {
  display: inline-block;
  margin-left: 4px;
  padding: 1px 6px;
  background: #F5E9D7;
  border: 1px solid #D4B89A;
  border-radius: 10px;
  font-size: 11px;
  color: #5A3C2B;
  font-weight: bold;
  cursor: pointer;
  vertical-align: baseline;
  line-height: 1.4;
  -webkit-tap-highlight-color: transparent;
  user-select: none;
  -webkit-user-select: none;
}

.yr-comment-bubble:active {
  background: #E8D5BE;
  transform: scale(0.93);
}

</style>
</head>
<body>
<div id="reader-scroll">
<div id="reader-root">
<h1>$safeTitle</h1>
$body
</div>
</div>
</body>
</html>
        """.trimIndent()
    }

    private fun clearContent() {
        // Loads an empty document in place of the chapter; the WebView itself is kept.
        webView?.loadDataWithBaseURL("about:blank", "", "text/html", "UTF-8", null)
    }

    private fun ensureWebView() {
        // Runs only once: the WebView is created once and reused for every chapter until cleanup.
        if (webView != null) return

        Log.d("YoursWebView", "ensureWebView: creating WebView, context=$context")
        val wv = WebView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            // Transparent, so this FrameLayout's white background shows until the page paints.
            setBackgroundColor(Color.TRANSPARENT)
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = false
                displayZoomControls = false
                // No caching; each chapter arrives as inline data anyway.
                cacheMode = WebSettings.LOAD_NO_CACHE
                setSupportZoom(false)
                mediaPlaybackRequiresUserGesture = false
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    Log.d("YoursWebView", "onPageFinished: url=$url, viewSize=${view?.width}x${view?.height}")
                    // Every finished load, including each new chapter, reruns the full page setup.
                    this@YoursWebView.onPageLoaded()
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    Log.d("YoursWebView", "onPageStarted: url=$url")
                }

                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    Log.w("YoursWebView", "onReceivedError: ${error?.description}")
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Block all navigation
                    return true
                }
            }
            webChromeClient = WebChromeClient()

            // Expose JS bridge
            addJavascriptInterface(JsBridge(this@YoursWebView), "__yrNativeBridge")
        }

        addView(wv)
        webView = wv
        Log.d("YoursWebView", "ensureWebView: WebView added to hierarchy, childCount=$childCount, w=$width, h=$height")

        // Force layout immediately
        forceLayoutWebView()
    }

    // Force a synchronous measure/layout of the WebView to this view's size
    private fun forceLayoutWebView() {
        // Skipped while this view has no size yet; onLayout calls it again once the sizes differ.
        val w = width
        val h = height
        if (w > 0 && h > 0) {
            val wv = webView ?: return
            // EXACTLY specs pin the WebView to this view's current size even before a normal
            // layout pass, so the page's 100vw and 100vh resolve to the real viewport.
            val wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
            val hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
            wv.measure(wSpec, hSpec)
            wv.layout(0, 0, wv.measuredWidth, wv.measuredHeight)
            Log.d("YoursWebView", "forceLayoutWebView: ${wv.measuredWidth}x${wv.measuredHeight}")
        }
    }

    // ──────────────────────────────────────────────────────────
    // State application
    // ──────────────────────────────────────────────────────────

    private fun applyBackgroundColor() {
        val wv = webView ?: return

        // Priority: custom hex, then night mode or theme 1, then theme 2, otherwise light. For a
        // custom color the text turns white on dark backgrounds and black on light ones.
        val (bg, fg) = when {
            customBackgroundColor != null -> {
                val hex = customBackgroundColor!!
                hex to if (isDarkColor(hex)) "#FFFFFF" else "#000000"
            }
            isNightMode || theme == 1 -> "#0E0E0E" to "#FFFFFF"
            theme == 2 -> "#F8F1E3" to "#3C2415"
            else -> "#FFFFFF" to "#000000"
        }

        // Sets inline styles on body only; the html element keeps its stylesheet colors.
        val css = """(function(){document.body.style.background='$bg';document.body.style.color='$fg';})();"""
        wv.evaluateJavascript(css, null)
    }

    private fun isDarkColor(hex: String): Boolean {
        // Reads the first six hex digits after an optional '#'. Shorter strings count as light,
        // and unparsable pairs count as 0. Example: '#336699' gives r 51, g 102, b 153 → (15249 +
        // 59874 + 17442) / 1000 = 92, below 128, so dark. Digits after the sixth are ignored.
        val clean = hex.removePrefix("#")
        if (clean.length < 6) return false
        val r = clean.substring(0, 2).toIntOrNull(16) ?: 0
        val g = clean.substring(2, 4).toIntOrNull(16) ?: 0
        val b = clean.substring(4, 6).toIntOrNull(16) ?: 0
        // Weights 299/587/114 per mille; integer division truncates before the comparison.
        val luminance = (r * 299 + g * 587 + b * 114) / 1000
        return luminance < 128
    }

    private fun applyFontSettings() {
        val wv = webView ?: return
        // A percentage of an 18px base, truncated: 120 gives 21.6, so 21px; 100 gives the
        // stylesheet's 18px.
        val fontSizePx = (fontSize / 100.0 * 18).toInt()
        // Set on the root element, so the stylesheet's em-based sizes scale with it.
        val css = """(function(){var r=document.documentElement;r.style.fontSize='${fontSizePx}px';r.style.lineHeight='$lineHeight';})();"""
        wv.evaluateJavascript(css, null)
    }

    private fun reportPageInfo() {
        val wv = webView ?: return
        scope.launch {
            // Waits 150 ms so layout and scrolling can settle before measuring.
            delay(150)
            // 用 clientWidth 而非 innerWidth —— 外层 #reader-scroll 的 clientWidth 是真实视口宽度(100vw)
            val js = """(function(){var s=document.getElementById('reader-scroll');if(!s||s.clientWidth<=0)return '0/0/0/0';var cw=s.clientWidth;var sw=s.scrollWidth;var total=Math.max(1,Math.round(sw/cw));var cur=Math.round(s.scrollLeft/cw)+1;var p=total>0?cur/total:0;return cur+'/'+total+'/'+p+'/'+sw;})();"""
            val result = evaluateStringAsync(wv, js)
            // Each field falls back on its own: unparsable page numbers become 1 and unparsable
            // progress 0.
            val parts = (result ?: "0/0/0/0").split("/")
            currentPage = parts.getOrNull(0)?.toIntOrNull() ?: 1
            totalPages = parts.getOrNull(1)?.toIntOrNull() ?: 1
            val progress = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
            totalScrollWidth = parts.getOrNull(3)?.toIntOrNull() ?: 0

            // Uses this view's width, not the scroller's clientWidth, as the page width.
            scrollOffset = maxOf((currentPage - 1) * pagingWidth, 0)
            // With '0/0/0/0' both page numbers become 0, so atFirstPage and atLastPage are both
            // true and either edge swipe is allowed.
            atFirstPage = currentPage <= 1
            atLastPage = currentPage >= totalPages

            emitEvent("onLocationChanged", Arguments.createMap().apply {
                putDouble("progress", progress)
                putInt("currentPage", currentPage)
                putInt("totalPages", totalPages)
            })
        }
    }

    private fun scrollToLastPage() {
        val wv = webView ?: return
        // 外层 #reader-scroll 的 clientWidth 是真实视口宽度
        val js = """(function(){var s=document.getElementById('reader-scroll');if(s&&s.clientWidth>0){s.scrollTo({left:s.scrollWidth-s.clientWidth,behavior:'smooth'});}})();"""
        wv.evaluateJavascript(js, null)
    }

    /**
     * The page width in pixels is this view's width.
     */
    private val pagingWidth: Int get() = width

    // ──────────────────────────────────────────────────────────
    // Page load lifecycle
    // ──────────────────────────────────────────────────────────

    private fun onPageLoaded() {
        // Order matters: styles first so the column layout is final, then the decoration helpers
        // before any decoration is applied, and the bubble script before the counts so
        // reinjectAllBubbles exists. Saved decorations are loaded before they are injected, and
        // pages are measured last.
        applyFontSettings()
        applyBackgroundColor()
        applyColumnWidth()
        injectDecorationScript()
        injectBubbleScript()
        injectMockCountsScript()
        // Replaces the in-memory list only when storage has an entry for this key; otherwise the
        // list stays as loadChapter left it.
        restoreDecorations()
        injectAllDecorations()
        reportPageInfo()

        // Emit chapter ready event
        emitEvent("onChapterChanged", Arguments.createMap().apply {
            // The index comes from the prop, not from the payload.
            putInt("chapterIndex", currentChapterIndex)
            putString("title", currentChapterTitle)
        })

        if (openAtLastPage) {
            // Cleared on first use, so later reloads of this view open at the top.
            openAtLastPage = false
            scope.launch {
                waitForPaginationStable()
                scrollToLastPage()
                delay(100)
                reportPageInfo()
            }
        }
    }

    // Poll scrollWidth every 150ms until it stops changing (default 15 attempts)
    private suspend fun waitForPaginationStable(maxIterations: Int = 15) {
        // Returns after two equal, positive readings in a row, or after maxIterations polls (15 ×
        // 150 ms ≈ 2.25 s plus evaluation time). Example: readings 0, 2160, 3240, 3240 stop at the
        // fourth poll. Without a WebView it returns at once.
        val wv = webView ?: return
        var prev = 0
        val pollJs = "(function(){var el=document.getElementById('reader-scroll');return el?el.scrollWidth:0;})();"
        for (i in 0 until maxIterations) {
            delay(150)
            val current = evaluateIntAsync(wv, pollJs)
            if (current > 0 && current == prev) break
            prev = current
        }
    }

    // ──────────────────────────────────────────────────────────
    // Decoration persistence
    // Scope = "[bookTitle]::[chapterTitle]" → JSON array in SharedPreferences
    // ──────────────────────────────────────────────────────────

    private fun restoreDecorations() {
        // With no preferences or no stored entry, the in-memory list is left untouched.
        val prefs = getAnnotationPrefs() ?: return
        val key = getDecorationStorageKey()
        val raw = prefs.getString(key, null) ?: return
        try {
            val arr = JSONArray(raw)
            // The list is cleared only after the array parses. A bad record partway through leaves
            // a partial list, because earlier entries are already added.
            decorations.clear()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Empty pid and tintHex strings written by persistDecorations become null again.
                // id, startOffset and endOffset are required; text and style have defaults.
                decorations.add(
                    YrDecoration(
                        id = o.getString("id"),
                        pid = o.optString("pid").takeIf { it.isNotEmpty() },
                        startOffset = o.getInt("startOffset"),
                        endOffset = o.getInt("endOffset"),
                        text = o.optString("text"),
                        style = o.optString("style", "underline"),
                        tintHex = o.optString("tintHex").takeIf { it.isNotEmpty() },
                    )
                )
            }
            Log.d("YoursWebView", "restoreDecorationsFromDisk: scope=$decorationScope, count=${decorations.size}")
        } catch (e: Exception) {
            Log.w("YoursWebView", "restoreDecorationsFromDisk parse failed", e)
        }
    }

    /**
     * Writes the whole list under the current key each time, replacing the old value; an empty
     * list stores '[]'.
     */
    private fun persistDecorations() {
        val prefs = getAnnotationPrefs() ?: return
        val key = getDecorationStorageKey()
        val arr = JSONArray()
        for (d in decorations) {
            arr.put(JSONObject().apply {
                put("id", d.id)
                // Null pid and tintHex are stored as empty strings, which restoreDecorations turns
                // back into null.
                if (d.pid != null) put("pid", d.pid) else put("pid", "")
                put("startOffset", d.startOffset)
                put("endOffset", d.endOffset)
                put("text", d.text)
                put("style", d.style)
                put("tintHex", d.tintHex ?: "")
            })
        }
        try {
            // apply() commits to memory at once and writes to disk in the background.
            prefs.edit().putString(key, arr.toString()).apply()
            Log.d("YoursWebView", "persistDecorationsToDisk: scope=$decorationScope, count=${decorations.size}")
        } catch (e: Exception) {
            Log.w("YoursWebView", "persistDecorationsToDisk failed", e)
        }
    }

    private fun getAnnotationPrefs(): SharedPreferences? {
        return try {
            // One private preferences file holds all books; chapters are told apart by key.
            context.getSharedPreferences("yours_webview_annotations", Context.MODE_PRIVATE)
        } catch (e: Exception) {
            Log.w("YoursWebView", "prefs() failed", e)
            null
        }
    }

    private fun getDecorationStorageKey(): String {
        // scope 包含 book/chapter，规范化为安全 key
        return "dec::" + decorationScope.replace(Regex("[^\\p{L}\\p{N}_.\\-:]"), "_")
    }

    // page load 时注入 helper 函数，供 injectDecoration 调用
    private fun injectDecorationScript() {
        // Defines the window helpers that injectDecoration calls. That call checks the helper
        // exists first, so any call before this script runs does nothing.
        val wv = webView ?: return
        // __yrFindRange walks the paragraph's text nodes, adding up lengths until each offset
        // falls inside a node. Example: nodes 'Hello ' (6) and 'world' (5) with offsets 6–11 put
        // the start in the first node at 6 and the end in the second at 11 - 6 = 5. Without a pid
        // it returns null. __yrApplyDecoration first unwraps elements with the same id, so
        // reapplying is repeatable. When surroundContents throws because the range crosses element
        // boundaries, it extracts the contents into a new wrapper instead.
        val js = """
(function() {
    // 查找 (pid, startOffset, endOffset) 对应的 DOM Range
    window.__yrFindRange = function(pid, startOffset, endOffset) {
        var p = pid ? document.querySelector('p[data-pid="' + pid + '"]') : null;
        if (!p) return null;
        var walker = document.createTreeWalker(p, NodeFilter.SHOW_TEXT, null, false);
        var textNode, cumStart = 0, start = null, end = null;
        while ((textNode = walker.nextNode())) {
            var len = textNode.nodeValue.length;
            if (!start && cumStart + len >= startOffset) {
                start = {node: textNode, offset: Math.max(0, startOffset - cumStart)};
            }
            if (!end && cumStart + len >= endOffset) {
                end = {node: textNode, offset: Math.min(len, endOffset - cumStart)};
                break;
            }
            cumStart += len;
        }
        if (!start || !end) return null;
        try {
            var range = document.createRange();
            range.setStart(start.node, start.offset);
            range.setEnd(end.node, end.offset);
            return range;
        } catch(e) { return null; }
    };

    // 应用装饰：surroundContents，失败时回退到 extract + insert
    window.__yrApplyDecoration = function(jsonStr) {
        var dec;
        try { dec = JSON.parse(jsonStr); } catch(e) { return 'parse-error'; }
        // 先移除同 id 的旧装饰
        var existing = document.querySelectorAll('.yr-dec-' + dec.id);
        for (var i = 0; i < existing.length; i++) {
            var parent = existing[i].parentNode;
            parent.replaceChild(document.createTextNode(existing[i].textContent), existing[i]);
            parent.normalize();
        }
        var range = window.__yrFindRange(dec.pid, dec.startOffset, dec.endOffset);
        if (!range) return 'range-not-found';
        var tagName = dec.style === 'underline' ? 'u' : 'mark';
        var cssColor = dec.style === 'underline'
            ? (dec.tint || 'transparent')
            : (dec.tint || '#FFEB3B');
        try {
            var el = document.createElement(tagName);
            el.className = 'yr-decoration yr-dec-' + dec.id;
            if (dec.style === 'underline') {
                el.style.textDecoration = 'underline';
                el.style.textDecorationColor = cssColor;
                el.style.textUnderlineOffset = '0.15em';
            } else {
                el.style.background = cssColor;
            }
            range.surroundContents(el);
            return 'ok';
        } catch(e) {
            try {
                var fragment = range.extractContents();
                var el2 = document.createElement(tagName);
                el2.className = 'yr-decoration yr-dec-' + dec.id;
                if (dec.style === 'underline') {
                    el2.style.textDecoration = 'underline';
                    el2.style.textDecorationColor = cssColor;
                    el2.style.textUnderlineOffset = '0.15em';
                } else {
                    el2.style.background = cssColor;
                }
                el2.appendChild(fragment);
                range.insertNode(el2);
                return 'ok-fallback';
            } catch(e2) { return 'extract-failed'; }
        }
    };

    // 按 id 移除装饰
    window.__yrRemoveDecoration = function(id) {
        var els = document.querySelectorAll('.yr-dec-' + id);
        for (var i = 0; i < els.length; i++) {
            var parent = els[i].parentNode;
            parent.replaceChild(document.createTextNode(els[i].textContent), els[i]);
            parent.normalize();
        }
    };

    // 清除所有装饰
    window.__yrClearAllDecorations = function() {
        var els = document.querySelectorAll('.yr-decoration');
        for (var i = 0; i < els.length; i++) {
            var parent = els[i].parentNode;
            parent.replaceChild(document.createTextNode(els[i].textContent), els[i]);
            parent.normalize();
        }
    };
})();
"""
        wv.evaluateJavascript(js, null)
    }

    private fun injectDecoration(dec: YrDecoration) {
        // tint is sent as '' when absent, and the JS treats '' as false: underlines fall back to
        // 'transparent', highlights to a yellow default.
        val decJson = JSONObject().apply {
            put("id", dec.id)
            put("style", dec.style)
            put("tint", dec.tintHex ?: "")
            put("pid", dec.pid ?: "")
            put("startOffset", dec.startOffset)
            put("endOffset", dec.endOffset)
        }.toString().replace("\\", "\\\\").replace("'", "\\'")

        // The JSON sits inside a single-quoted JS literal. Backslashes are doubled before quotes
        // are escaped; the other order would also double the backslashes added for the quotes.
        webView?.evaluateJavascript("window.__yrApplyDecoration && window.__yrApplyDecoration('$decJson');", null)
    }

    // page load 时重新注入所有持久化装饰
    private fun injectAllDecorations() {
        if (decorations.isEmpty()) return
        // Replays in list order; each call removes any existing wrapper with the same id first.
        for (dec in decorations) {
            injectDecoration(dec)
        }
    }

    // 更新 mockCounts / 作者有话说 / 讨论数，并刷新气泡
    private fun injectMockCountsScript() {
        val wv = webView ?: return
        val safeJson = bubbleMockCountsJSON.replace("\\", "\\\\").replace("'", "\\'")
        // The author note also escapes newlines and carriage returns, since a raw line break would
        // end the JS string literal. textContent then inserts it as plain text, not HTML.
        val safeAuthorNote = cachedAuthorNoteContent.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        // reinjectAllBubbles exists only after injectBubbleScript has run; before that the counts
        // are stored and bubbles wait for the next injection.
        val js = """
        (function() {
            window.__yrMockCounts = JSON.parse('$safeJson');
            var authorSection = document.querySelector('.yr-author-section');
            if (authorSection) {
                var authorContent = authorSection.querySelector('.yr-author-content');
                if (authorContent) {
                    authorContent.textContent = '$safeAuthorNote';
                }
            }
            var discussCount = document.querySelector('.yr-discuss-count');
            if (discussCount) {
                discussCount.textContent = '$chapterDiscussionCount' + '条讨论';
            }
            if (typeof window.reinjectAllBubbles === 'function') {
                window.reinjectAllBubbles();
            }
        })();
        """
        wv.evaluateJavascript(js, null)
    }

    // 段评气泡注入跟着 WebView 的 onPageLoaded 走
    // - mockCountsJSON 在 setter 里先存好，等页面渲染完一起注入
    // - JS 侧桥 __yrNativeBridge：onParagraphCommentTap / onChapterDiscussionTap 分别转 onReaderEvent
    private fun injectBubbleScript() {
        val wv = webView ?: return
        // mockCountsJSON 放进单引号 JS 字符串 → 转义单引号与反斜杠
        val safeJson = bubbleMockCountsJSON.replace("\\", "\\\\").replace("'", "\\'")
        // Markers such as data-yr-bound, data-yr-snap-bound and the single __yrBubbleObserver stop
        // the handlers from being added twice when the script runs again on the same document.
        // injectBubbles skips paragraphs that already have a bubble, or whose count is missing or
        // zero. On touchend the scroller snaps to the nearest page over 250 ms with a cubic
        // ease-out. Example: clientWidth 1080 released at 1700 → round(1.57) = 2 → target 2160,
        // clamped to scrollWidth - 1080, a distance of 460.
        val js = """
(function() {
    try { window.__yrMockCounts = JSON.parse('__MOCK_COUNTS__'); } catch(e) { window.__yrMockCounts = {}; }

    // 1. 注入段评气泡
    window.injectBubbles = function(root) {
        var mockCounts = window.__yrMockCounts || {};
        var paragraphs = (root || document).querySelectorAll('p[data-pid]');
        for (var i = 0; i < paragraphs.length; i++) {
            var p = paragraphs[i];
            if (p.querySelector('.yr-comment-bubble')) continue;
            var pid = p.getAttribute('data-pid');
            var count = mockCounts[pid];
            if (!count) continue;
            var span = document.createElement('span');
            span.className = 'yr-comment-bubble';
            span.setAttribute('data-pid', pid);
            span.textContent = String(count);
            span.addEventListener('click', function(e) {
                e.stopPropagation();
                e.preventDefault();
                var pPid = this.getAttribute('data-pid');
                try { window.__yrNativeBridge.onParagraphCommentTap(pPid); } catch(ex) {}
            });
            p.appendChild(span);
        }
    };

    window.reinjectAllBubbles = function() {
        var oldBubbles = document.querySelectorAll('.yr-comment-bubble');
        for (var i = 0; i < oldBubbles.length; i++) {
            oldBubbles[i].parentNode.removeChild(oldBubbles[i]);
        }
        window.injectBubbles(document.body);
    };

    // 2. 绑定「本章讨论」点击
    var discussHeaders = document.querySelectorAll('.yr-discuss-header');
    for (var j = 0; j < discussHeaders.length; j++) {
        if (discussHeaders[j].getAttribute('data-yr-bound')) continue;
        discussHeaders[j].setAttribute('data-yr-bound', '1');
        discussHeaders[j].addEventListener('click', function(e) {
            e.stopPropagation();
            e.preventDefault();
            try { window.__yrNativeBridge.onChapterDiscussionTap(); } catch(ex) {}
        });
    }

    // 3. 首次注入
    window.injectBubbles(document.body);

    // 4. MutationObserver：DOM 变化时重新注入
    if (!window.__yrBubbleObserver) {
        window.__yrBubbleObserver = new MutationObserver(function() {
            window.injectBubbles(document.body);
        });
        window.__yrBubbleObserver.observe(document.body, { childList: true, subtree: true });
    }

    // 5. 翻页：原生触摸跟手 + touchend 立即 snap（无惯性，松手即定）
    var __yrScroll = document.getElementById('reader-scroll');
    var __yrRoot = document.getElementById('reader-root');
    if (__yrScroll && __yrRoot && !__yrScroll.getAttribute('data-yr-snap-bound')) {
        __yrScroll.setAttribute('data-yr-snap-bound', '1');
        var snapRaf = null;
        var lastPageInfo = '';

        // 关键：动态设置 column-width = scrollEl.clientWidth
        // 避免 100vw 与 clientWidth 的像素偏差导致翻页后内容错位
        var syncColumnWidth = function() {
            var cw = __yrScroll.clientWidth;
            if (cw > 0) __yrRoot.style.columnWidth = cw + 'px';
        };
        syncColumnWidth();
        window.addEventListener('resize', syncColumnWidth);

        var reportPage = function() {
            if (!__yrScroll || __yrScroll.clientWidth <= 0) return;
            var cw = __yrScroll.clientWidth;
            var total = Math.max(1, Math.round(__yrScroll.scrollWidth / cw));
            var cur = Math.round(__yrScroll.scrollLeft / cw) + 1;
            var info = cur + '/' + total;
            if (info !== lastPageInfo) {
                lastPageInfo = info;
                try { window.__yrNativeBridge.onPageInfoChange(cur, total); } catch(e) {}
            }
        };

        // scroll 事件：仅上报页码，不做 snap
        __yrScroll.addEventListener('scroll', reportPage, { passive: true });

        // touchend：立即停止惯性 + snap 到最近页
        __yrScroll.addEventListener('touchend', function() {
            if (!__yrScroll || __yrScroll.clientWidth <= 0) return;
            if (snapRaf) cancelAnimationFrame(snapRaf);
            var cw = __yrScroll.clientWidth;
            // 读取松手瞬间的 scrollLeft（后续惯性不再生效，因为立即开始 rAF 覆盖）
            var start = __yrScroll.scrollLeft;
            // 四舍五入到最近页（>50% → 下一页，<50% → 当前页）
            var targetPage = Math.round(start / cw);
            var maxScroll = __yrScroll.scrollWidth - cw;
            var target = Math.max(0, Math.min(maxScroll, targetPage * cw));
            var dist = target - start;
            if (Math.abs(dist) < 2) { reportPage(); return; }
            // rAF 动画（250ms ease-out）
            var startTime = null;
            var duration = 250;
            var step = function(ts) {
                if (startTime === null) startTime = ts;
                var elapsed = ts - startTime;
                var t = Math.min(elapsed / duration, 1);
                var eased = 1 - Math.pow(1 - t, 3);
                __yrScroll.scrollLeft = start + dist * eased;
                if (t < 1) {
                    snapRaf = requestAnimationFrame(step);
                } else {
                    snapRaf = null;
                    reportPage();
                }
            };
            snapRaf = requestAnimationFrame(step);
        }, { passive: true });

        setTimeout(reportPage, 100);
    }

    // 7. 点击正文空白处：切换菜单
    document.addEventListener('click', function(e) {
        if (e.target.closest('.yr-comment-bubble')) return;
        if (e.target.closest('.yr-discuss-header')) return;
        try { window.__yrNativeBridge.onContentTap(); } catch(e2) {}
    });
})();
"""
            .replace("__MOCK_COUNTS__", safeJson)
        // Appending a bubble triggers the MutationObserver again, but the check for an existing
        // bubble ends that cycle after one pass.
        wv.evaluateJavascript(js, null)
        Log.d("YoursWebView", "injectBubbleScript: counts=$safeJson")
    }

    // ──────────────────────────────────────────────────────────
    // Selection polling — every 200ms while active; emits
    // onSelectionChanged whenever the selection snapshot changes
    // ──────────────────────────────────────────────────────────

    private fun startSelectionPolling() {
        // Cancels any earlier loop first, so at most one poll runs at a time.
        stopSelectionPolling()
        selectionPollingJob = scope.launch {
            // Ticks every 200 ms; a tick without a WebView is skipped.
            while (isActive) {
                delay(200)
                val wv = webView ?: continue
                // Takes the same measurements as getCurrentSelection, plus the paragraph-relative
                // offsets underlineSelection uses, so one snapshot string describes the whole
                // selection.
                val selectionJson = evaluateStringAsync(wv, "(function(){var s=window.getSelection();if(!s||s.isCollapsed)return null;var t=s.toString();if(!t)return null;var r=s.getRangeAt(0).getBoundingClientRect();var root=document.getElementById('reader-root');var rr=root?root.getBoundingClientRect():{left:0,top:0};var c=s.getRangeAt(0).commonAncestorContainer;while(c&&c.nodeType!==1)c=c.parentNode;var p=c?c.closest&&c.closest('p[data-pid]'):null;var g=s.getRangeAt(0),q=document.createRange();q.setStart(p||g.startContainer,0);q.setEnd(g.startContainer,g.startOffset);var a=q.toString().length;q.setEnd(g.endContainer,g.endOffset);return JSON.stringify({text:t,x:r.left-rr.left,y:r.top-rr.top,w:r.width,h:r.height,pid:p?p.getAttribute('data-pid'):null,start:a,end:q.toString().length});})();")
                // evaluateJavascript reports a JS null as the text 'null'; that and an empty
                // result both mean no selection.
                val snapshotJson = if (selectionJson.isNullOrEmpty() || selectionJson == "null") null else selectionJson
                // Whole JSON strings are compared, so any change of text, position or offsets
                // emits again while an unchanged selection emits nothing. Losing a selection emits
                // hasSelection false once.
                if (snapshotJson != lastSelectionSnapshot) {
                    lastSelectionSnapshot = snapshotJson
                    if (snapshotJson != null) {
                        sendSelectionChanged(snapshotJson)
                    } else {
                        emitEvent("onSelectionChanged", Arguments.createMap().apply {
                            putBoolean("hasSelection", false)
                        })
                    }
                }
            }
        }
    }

    private fun stopSelectionPolling() {
        // Resetting the snapshot makes the first poll after a restart emit the current selection
        // even if it has not changed.
        selectionPollingJob?.cancel()
        selectionPollingJob = null
        lastSelectionSnapshot = null
    }

    private fun sendSelectionChanged(json: String) {
        try {
            // Each changed selection produces two events: onSelectionChanged with frame and
            // locator, then onSelectionReady with only text and frame. A parse failure emits
            // neither.
            val obj = JSONObject(json)
            val text = obj.optString("text")
            emitEvent("onSelectionChanged", Arguments.createMap().apply {
                putBoolean("hasSelection", true)
                putString("text", text)
                putMap("frame", Arguments.createMap().apply {
                    putDouble("x", obj.optDouble("x"))
                    putDouble("y", obj.optDouble("y"))
                    putDouble("width", obj.optDouble("w"))
                    putDouble("height", obj.optDouble("h"))
                })
                putMap("locatorJSON", Arguments.createMap().apply {
                    putString("pid", obj.optString("pid", ""))
                    putInt("startOffset", obj.optInt("start"))
                    putInt("endOffset", obj.optInt("end"))
                    putString("text", text)
                })
            })
            // selection 变化时同时 emit onSelectionReady
            emitEvent("onSelectionReady", Arguments.createMap().apply {
                putString("text", text)
                putMap("frame", Arguments.createMap().apply {
                    putDouble("x", obj.optDouble("x"))
                    putDouble("y", obj.optDouble("y"))
                    putDouble("width", obj.optDouble("w"))
                    putDouble("height", obj.optDouble("h"))
                })
            })
        } catch (e: Exception) {
            Log.w("YoursWebView", "sendSelectionChanged parse failed", e)
        }
    }

    // ──────────────────────────────────────────────────────────
    // Events — emit via RCTEventEmitter
    // ──────────────────────────────────────────────────────────

    internal fun emitEvent(eventName: String, params: WritableMap) {
        // Events are sent only through a ThemedReactContext and dropped under any other context;
        // the target is this view's id, which React Native uses as the view tag.
        val reactContext = context as? ThemedReactContext ?: return
        reactContext.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, eventName, params)
    }

    private fun emitReaderEvent(eventName: String) {
        emitEvent("onReaderEvent", Arguments.createMap().apply {
            putString("event", eventName)
        })
    }

    // ──────────────────────────────────────────────────────────
    // Coroutine helpers
    // ──────────────────────────────────────────────────────────

    private suspend fun evaluateStringAsync(webView: WebView, js: String): String? {
        // Turns evaluateJavascript's callback into a suspend call; it must run on the main thread,
        // which the scope's dispatcher provides.
        return suspendCancellableCoroutine { cont ->
            webView.evaluateJavascript(js, StringResultCallback(cont))
        }
    }

    private suspend fun evaluateIntAsync(webView: WebView, js: String): Int {
        // Same bridging as evaluateStringAsync, with the result handled by IntResultCallback.
        return suspendCancellableCoroutine { cont ->
            webView.evaluateJavascript(js, IntResultCallback(cont))
        }
    }

    // ──────────────────────────────────────────────────────────
    // Swipe navigation — 仅在翻页边界（第一页/最后一页）生效
    //
    // 中间页：WebView 自己横向滚动翻页（dispatchTouchEvent 不拦截）
    // 最后一页左滑/第一页右滑：拦截触摸 → 移动视图过渡章节
    // ──────────────────────────────────────────────────────────

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Between the edge pages every event goes straight to the WebView; the gesture is
        // inspected only on the first or last page.
        if (!atLastPage && !atFirstPage) return super.dispatchTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchStartX = ev.rawX
                touchStartY = ev.rawY
                isSwiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                // 水平滑动检测
                if (!isSwiping) {
                    val dx = ev.rawX - touchStartX
                    val dy = Math.abs(ev.rawY - touchStartY)
                    // A swipe needs more than 20 px horizontally with a vertical drift under 70%
                    // of that. Example: dx -30 and dy 10 give 10 < 21, a left swipe; dx -30 and dy
                    // 25 do not count.
                    val isLeftSwipe = dx < -20f && dy < Math.abs(dx) * 0.7f
                    val isRightSwipe = dx > 20f && dy < Math.abs(dx) * 0.7f

                    // Only the outward direction counts: left on the last page, right on the
                    // first. In a one-page chapter both flags are true, so either direction
                    // qualifies.
                    if ((atLastPage && isLeftSwipe) || (atFirstPage && isRightSwipe)) {
                        isSwiping = true
                        swipeToPrevious = isRightSwipe

                        // 阻止父 View 截获
                        parent?.requestDisallowInterceptTouchEvent(true)

                        // 取消 WebView 已处理的触摸
                        val cancelEv = MotionEvent.obtain(ev.downTime, ev.eventTime,
                            MotionEvent.ACTION_CANCEL, ev.x, ev.y, ev.metaState)
                        // Sent through super so the WebView ends its own scroll gesture before
                        // this view starts moving.
                        super.dispatchTouchEvent(cancelEv)
                        cancelEv.recycle()

                        // 找到过渡目标 View（父节点的兄弟节点）
                        val target = findAdjacentView()
                        swipeTargetView = target
                        if (target != null) {
                            target.alpha = 1f
                            // Parks the neighbor one full width off-screen on the side it will
                            // enter from.
                            target.translationX = if (swipeToPrevious) -width.toFloat() else width.toFloat()
                            // 让目标章节内容可见
                            val childWv = findYoursWebView(target)
                            if (childWv != null) {
                                childWv.alpha = 1f
                            }
                        }

                        // 通知 JS 边界滑动开始
                        val direction = if (isLeftSwipe) "next" else "prev"
                        emitEvent("onChapterBoundarySwipe", Arguments.createMap().apply {
                            putString("state", "began")
                            putString("direction", direction)
                        })
                    }
                }

                if (isSwiping) {
                    val dx = ev.rawX - touchStartX
                    // While swiping, this view follows the finger and the neighbor keeps its
                    // one-width offset plus the same dx; returning true keeps these events from
                    // the WebView.
                    this.translationX = dx
                    swipeTargetView?.translationX = (if (swipeToPrevious) -width.toFloat() else width.toFloat()) + dx
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isSwiping) {
                    val dx = ev.rawX - touchStartX
                    // The swipe completes when dragged past 30% of the width in its own direction.
                    // Example: width 1080 gives a threshold of 324, so a left drag of -400
                    // completes and -200 snaps back. Dragging past the start the other way never
                    // completes.
                    val threshold = width * 0.3f

                    val shouldComplete = if (dx < 0 && !swipeToPrevious) {
                        dx < -threshold
                    } else if (dx > 0 && swipeToPrevious) {
                        dx > threshold
                    } else false

                    if (shouldComplete) {
                        val finalX = if (dx < 0) -width.toFloat() else width.toFloat()
                        // The ended event fires only after the 200 ms slide-out finishes.
                        animate().translationX(finalX).setDuration(200).withEndAction {
                            emitSwipeEnded(dx)
                        }.start()
                        swipeTargetView?.animate()?.translationX(0f)?.setDuration(200)?.start()
                    } else {
                        // On cancel both views slide back, and the neighbor is then reset to
                        // translation 0 and alpha 0.
                        animate().translationX(0f).setDuration(200).withEndAction {
                            emitSwipeCancelled(dx)
                        }.start()
                        val targetX = if (swipeToPrevious) -width.toFloat() else width.toFloat()
                        swipeTargetView?.animate()?.translationX(targetX)?.setDuration(200)?.withEndAction {
                            resetSwipeView()
                        }?.start()
                    }
                    isSwiping = false
                    return true
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun emitSwipeEnded(dx: Float) {
        // The direction follows the sign of the final dx.
        val direction = if (dx < 0) "next" else "prev"
        emitEvent("onChapterBoundarySwipe", Arguments.createMap().apply {
            putString("state", "ended")
            putString("direction", direction)
        })
        // Leaves this view invisible at its home position; setEpubData makes it visible again when
        // new data arrives.
        alpha = 0f
        translationX = 0f
    }

    private fun emitSwipeCancelled(dx: Float) {
        emitEvent("onChapterBoundarySwipe", Arguments.createMap().apply {
            putString("state", "cancelled")
            putString("direction", if (dx < 0) "next" else "prev")
        })
    }

    private fun resetSwipeView() {
        swipeTargetView?.translationX = 0f
        swipeTargetView?.alpha = 0f
    }

    private fun findAdjacentView(): View? {
        // Looks two levels up: this view's parent is treated as the page container, and that
        // container's siblings at index ±1 are the neighbors. An out-of-range index gives null
        // from getChildAt.
        val myParent = this.parent ?: return null
        val fragmentParent = myParent.parent as? ViewGroup ?: return null
        val i = fragmentParent.indexOfChild(myParent as View)
        return fragmentParent.getChildAt(if (swipeToPrevious) i - 1 else i + 1)
    }

    private fun findYoursWebView(view: View): YoursWebView? {
        // Depth-first search that returns the first YoursWebView found, starting with the view
        // itself.
        if (view is YoursWebView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findYoursWebView(view.getChildAt(i))
                if (result != null) return result
            }
        }
        return null
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val wv = webView
        // Re-pins the WebView only when its size differs from this view's, for example after the
        // first real layout gives this view a size.
        if (wv != null && (wv.width != width || wv.height != height)) {
            forceLayoutWebView()
        }
    }

    // ──────────────────────────────────────────────────────────
    // JS Bridge — JS → Kotlin callbacks
    // ──────────────────────────────────────────────────────────

    private class JsBridge(private val view: YoursWebView) {

        @JavascriptInterface
        fun onCopyRequested(text: String) {
            // copySelection 的脚本把选中文字交回这里 → 写入剪贴板
            val cm = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("text", text))
        }

        @JavascriptInterface
        fun onContentTap() {
            // 正文点击 → 切换菜单
            view.emitEvent("onReaderEvent", Arguments.createMap().apply {
                putString("event", "reader_content_tap")
            })
        }

        @JavascriptInterface
        fun onPageInfoChange(currentPage: Int, totalPages: Int) {
            // Runs on the WebView bridge thread, which is why the fields it writes are @Volatile;
            // emitEvent is called from this thread too.
            view.currentPage = currentPage
            view.totalPages = totalPages
            view.atFirstPage = currentPage <= 1
            view.atLastPage = currentPage >= totalPages
            // Example: page 3 of 4 gives 0.75; a total of 0 gives 0.
            val scrollProgress = if (totalPages > 0) currentPage.toFloat() / totalPages else 0f
            view.emitEvent("onLocationChanged", Arguments.createMap().apply {
                putDouble("progress", scrollProgress.toDouble())
                putInt("currentPage", currentPage)
                putInt("totalPages", totalPages)
            })
        }

        @JavascriptInterface
        fun onChapterDiscussionTap() {
            // 点本章讨论 → 通知 RN 侧
            view.emitEvent("onReaderEvent", Arguments.createMap().apply {
                putString("event", "chapter_discussion_tap")
            })
        }

        @JavascriptInterface
        fun onParagraphCommentTap(pid: String) {
            // 点段评气泡 → 通知 RN 侧
            view.emitEvent("onReaderEvent", Arguments.createMap().apply {
                // The pid is appended to the event name after a colon, for example
                // 'paragraph_comment_tap:p7'.
                putString("event", "paragraph_comment_tap:" + pid)
            })
        }
    }
}
