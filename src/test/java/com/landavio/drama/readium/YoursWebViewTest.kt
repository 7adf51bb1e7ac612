/*
 * Drives YoursWebViewManager under Robolectric as the React Native bridge would, then checks what
 * reaches its WebView child: the HTML loaded, the last script evaluated and the events recorded by
 * ReactTestHost. Page replies are simulated: answer idles the paused main looper and then feeds a
 * JSON result to the last script's callback, while js calls the registered __yrNativeBridge object
 * as page script would. Timed work such as polling runs only when the looper is idled, so tests
 * idle by the delays they expect. The last test covers YoursReadiumModule's screen brightness.
 */
package com.landavio.drama.readium

import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YoursWebViewTest {
  private val host = ReactTestHost()
  private val manager = YoursWebViewManager()
  /**
   * A var because the annotation test remounts under tags 22 and 23; the selection queries look up
   * tag 21.
   */
  private var view = mount(21)

  private fun mount(tag: Int) = manager.createView(tag, host.themedContext).also { it.layout(0, 0, 400, 800) }
  /**
   * JavaOnlyMap.of takes alternating keys and values, so the pairs are flattened into one list.
   */
  private fun props(vararg p: Pair<String, Any?>) = manager.updateProperties(view, JavaOnlyMap.of(*p.flatMap { it.toList() }.toTypedArray()))
  private fun command(id: Int, vararg args: Any?) = manager.dispatchCommand(view, id, JavaOnlyArray.of(*args))
  private val web get() = shadowOf(view.getChildAt(0) as WebView)
  /**
   * Robolectric loads no page, so onPageFinished is called by hand and the work it posts is then
   * run.
   */
  private fun pageFinished() { web.webViewClient.onPageFinished(view.getChildAt(0) as WebView, "about:blank"); idle() }
  private val script get() = web.lastEvaluatedJavascript
  /**
   * Runs everything posted to the paused main looper within ms milliseconds.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  /** The page answers the last script with its JSON-encoded result, as WebView delivers it. */
  private fun answer(result: String, ms: Long = 0) { idle(ms); web.lastEvaluatedJavascriptCallback.onReceiveValue(result); idle() }
  /**
   * Invokes the first public method of that name on the bridge object reflectively, as a call from
   * page script would.
   */
  private fun js(name: String, vararg args: Any) = web.getJavascriptInterface("__yrNativeBridge").let { b ->
    b.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(b, *args) }
  private fun events(name: String) = host.events(name).map { it.data as ReadableMap }
  private fun load(title: String, body: Map<String, String>) {
    props("epubData" to mapOf("title" to "Book", "chapters" to listOf(body + ("title" to title))))
    pageFinished()
  }
  private val chapter = mapOf("xhtmlBody" to "<p class=\"a\" data-pid=\"p1\">Hello</p><div>skip</div><p data-pid=\"p2\">World</p>")

  @Test
  fun epubDataRendersTheChapterAndReportsPages() {
    props("epubData" to mapOf("title" to "Book", "chapters" to listOf(mapOf("title" to "第一章", "content" to "a & b\n\nc"))))
    var html = web.lastLoadDataWithBaseURL.data
    assertTrue(html.contains("<h1>第一章</h1>\n<p>a &amp; b</p>\n<p>c</p>") && html.contains("本章讨论"))
    // A chapter without a title is headed Chapter, and an xhtmlBody keeps only its data-pid
    // paragraphs, without their class attribute.
    props("epubData" to mapOf("chapters" to listOf(chapter)))
    html = web.lastLoadDataWithBaseURL.data
    assertTrue(html.contains("<h1>Chapter</h1>\n<p data-pid=\"p1\">Hello</p>\n<p data-pid=\"p2\">World</p>\n<div class=\"yr-chapter-end\">"))
    props("epubData" to mapOf("title" to "Book", "chapters" to listOf<Any>()))
    assertTrue(web.lastLoadDataWithBaseURL.data.contains("<h1>Chapter</h1>\n<div class=\"yr-chapter-end\">"))

    props("currentChapterIndex" to 3, "currentChapterTitle" to "Ch 3")
    pageFinished()
    assertEquals("{chapterIndex=3, title=Ch 3}", events("onChapterChanged").single().toString())
    // After 150 ms the page's slash-separated reply gives currentPage 2, totalPages 5 and progress
    // 0.4 from its first three fields.
    answer("\"2/5/0.4/2000\"", 150)
    // Command 12 reports the same location again, so there are two equal events.
    command(12)
    assertEquals(listOf("{progress=0.4, currentPage=2, totalPages=5}"), events("onLocationChanged").map { it.toString() }.distinct())
    assertEquals(2, events("onLocationChanged").size)
  }

  @Test
  fun styleSettingsByPropAndCommand() {
    load("c", chapter)
    // The size is a percentage of an 18 px base: 150 gives 27px, and command 19 with 50 gives 9px.
    props("fontSize" to 150.0, "lineHeight" to 2.0)
    assertTrue(script.contains("fontSize='27px';r.style.lineHeight='2.0'"))
    command(19, 50.0); command(20, 1.5)
    assertTrue(script.contains("fontSize='9px';r.style.lineHeight='1.5'"))
    // The hex colours in each script are joined as background/text: night mode matches theme 1,
    // and a custom background gets black text when light (#EEEEEE, #fff) and white text when dark
    // (#202020).
    val colours = listOf("theme" to 2, "theme" to 1, "theme" to 0, "isNightMode" to true, "customBackgroundColor" to "#202020",
      "customBackgroundColor" to "#EEEEEE", "customBackgroundColor" to "#fff").map { props(it); Regex("#\\w+").findAll(script).joinToString("/") { m -> m.value } }
    assertEquals(listOf("#F8F1E3/#3C2415", "#0E0E0E/#FFFFFF", "#FFFFFF/#000000", "#0E0E0E/#FFFFFF", "#202020/#FFFFFF",
      "#EEEEEE/#000000", "#fff/#000000"), colours)
    // Command 21 with 2 restores theme 2's background, as the theme prop does.
    command(23, null); command(24, false); command(21, 2)
    assertTrue(script.contains("'#F8F1E3'"))
    props("scrollEnabled" to true)
    assertTrue(script.contains("el=document.getElementById('reader-root');if(s&&el){var on=true;el.style.columnWidth=on?'auto':s.clientWidth+'px';"))
    command(22, false)
    assertTrue(script.contains("el=document.getElementById('reader-root');if(s&&el){var on=false;"))
  }

  @Test
  fun pageAndMenuCommands() {
    load("c", chapter)
    command(2); assertTrue(script.contains("s.scrollBy(s.clientWidth,0)"))
    command(3); assertTrue(script.contains("s.scrollBy(-s.clientWidth,0)"))
    command(11); assertTrue(script.contains("removeAllRanges"))
    // Commands 1 to 8 emit exactly these five reader events in this order, so three of them emit
    // none.
    for (id in 1..8) command(id, 0)
    assertEquals(listOf("show_menu", "hide_menu", "toggle_menu", "toggle_night_mode", "reader_closed"),
      events("onReaderEvent").map { it.getString("event") })
    command(26, "作者'说", "{\"p1\":3}", 4)
    // The apostrophe is backslash-escaped inside the single-quoted JavaScript string, and the
    // count is joined to its label.
    assertTrue(script.contains("JSON.parse('{\"p1\":3}')") && script.contains("'作者\\'说'") && script.contains("'4' + '条讨论'"))
  }

  @Test
  fun goToLastPageAndOpenAtLastPageScrollOnceStable() {
    props("openAtLastPage" to true)
    load("c", chapter)
    // Measurements taken 150 ms apart read 1800 and then 2000 twice; the smooth scroll to the end
    // is checked after the repeat.
    answer("1800", 150); answer("2000", 150); answer("2000", 150)
    assertTrue(script.contains("behavior:'smooth'"))
    answer("\"5/5/1/2000\"", 250)
    command(25)
    answer("2000", 150); answer("2000", 150)
    assertTrue(script.contains("behavior:'smooth'"))
    answer("\"4/4/1/1600\"", 250)
    assertEquals(listOf(5, 4), events("onLocationChanged").map { it.getInt("currentPage") })
  }

  @Test
  fun copyUnderlineAndAnnotationStorage() {
    load("第一章", chapter)
    command(9)
    assertTrue(script.contains("onCopyRequested(t)"))
    js("onCopyRequested", "Hel")
    assertEquals("Hel", host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

    command(10, "#FF0000")
    // The page replies with a quoted JSON locator; the event adds an id and the style underline,
    // and renames start and end.
    answer(JSONObject.quote("{\"pid\":\"p1\",\"start\":0,\"end\":5,\"text\":\"Hello\"}"))
    val added = events("onAnnotationAdded").single()
    val id = added.getString("id")!!
    assertEquals("{pid=p1, startOffset=0, endOffset=5, text=Hello, style=underline}", added.getMap("locatorJSON").toString())
    command(10, null); answer("null")
    view = mount(22)
    load("第二章", chapter)
    command(16)
    assertEquals(1, events("onAnnotationAdded").size)
    // Unlike the view on 第二章, a third view on 第一章 re-applies the underline under the same id, so
    // annotations outlive views and follow the chapter.
    view = mount(23)
    load("第一章", chapter)
    assertTrue(script.contains("__yrApplyDecoration('{\"id\":\"$id\""))
    command(16)
    assertEquals(id, events("onAnnotationAdded")[1].getString("id"))
    // First an unknown id, then the stored one, whose decoration is removed; command 16 afterwards
    // re-emits nothing.
    command(17, "other"); command(17, id)
    assertTrue(script.contains(".yr-dec-'+'$id'"))
    command(16)
    assertEquals(2, events("onAnnotationAdded").size)
  }

  @Test
  fun selectionQueriesAndPolling() {
    val promise = PromiseImpl()
    manager.getCurrentSelection(21, promise)
    assertEquals("{hasSelection=false}", promise.value.toString())
    load("c", chapter)
    val selection = PromiseImpl()
    manager.getCurrentSelection(21, selection)
    answer(JSONObject.quote("{\"text\":\"Hello\",\"x\":1,\"y\":2,\"w\":3,\"h\":4}"))
    assertEquals("{hasSelection=true, text=Hello, frame={x=1.0, y=2.0, width=3.0, height=4.0}}", selection.value.toString())
    val missing = PromiseImpl().also { manager.getCurrentSelection(99, it) }
    assertEquals("NOT_FOUND", missing.code)
    val texts = mutableListOf<Any?>()
    val callback = Callback { texts += it[0] }
    // The JSON string reply is decoded, quotes and newline included; an unknown tag calls back
    // with an empty string.
    manager.getSelectedText(21, callback); answer("\"a \\\"b\\\"\\n\"")
    manager.getSelectedText(99, callback)
    assertEquals(listOf("a \"b\"\n", ""), texts)

    // With isActive set, the view polls the page: answers come 200 ms apart, first a selection and
    // then none, and they stop once isActive is cleared.
    props("isActive" to true)
    answer(JSONObject.quote("{\"text\":\"Hi\",\"x\":1,\"y\":2,\"w\":3,\"h\":4,\"pid\":\"p2\",\"start\":1,\"end\":3}"), 200)
    answer("null", 200)
    props("isActive" to false)
    idle(1000)
    assertEquals(listOf(true, false), events("onSelectionChanged").map { it.getBoolean("hasSelection") })
    assertEquals("{pid=p2, startOffset=1, endOffset=3, text=Hi}", events("onSelectionChanged")[0].getMap("locatorJSON").toString())
    assertEquals("{text=Hi, frame={x=1.0, y=2.0, width=3.0, height=4.0}}", events("onSelectionReady").single().toString())
  }

  @Test
  fun selectionCommandsAnswerWithTheCurrentSelection() {
    load("c", chapter)
    props("isActive" to false)
    command(14); answer(JSONObject.quote("{\"text\":\"Hello\",\"x\":1,\"y\":2,\"w\":3,\"h\":4}"))
    command(15); answer("null")
    assertEquals(listOf("{hasSelection=true, text=Hello, frame={x=1.0, y=2.0, width=3.0, height=4.0}}", "{hasSelection=false}"),
      events("onSelectionChanged").map { it.toString() })
  }

  @Test
  fun aViewMountedWithoutIsActiveReportsItsSelection() {
    load("c", chapter)
    answer(JSONObject.quote("{\"text\":\"Hi\",\"x\":1,\"y\":2,\"w\":3,\"h\":4,\"pid\":\"p2\",\"start\":1,\"end\":3}"), 200)
    assertEquals(listOf(true), events("onSelectionChanged").map { it.getBoolean("hasSelection") })
    assertEquals("{text=Hi, frame={x=1.0, y=2.0, width=3.0, height=4.0}}", events("onSelectionReady").single().toString())
  }

  @Test
  fun commentDataSentBeforeLoadIsAppliedWhenThePageLoads() {
    // Sent before any page exists; its values appear in the script that runs after load.
    command(26, "作者说", "{}", 4)
    load("c", chapter)
    assertTrue(script.contains("textContent = '作者说'") && script.contains("'4' + '条讨论'"))
  }

  @Test
  fun underlineOffsetsCountFromTheParagraphStart() {
    load("c", mapOf("xhtmlBody" to "<p data-pid=\"p1\">Hi <b>there</b> friend</p>"))
    command(10, "#FF0000"); idle()
    assertTrue(script.contains("text:s.toString()"))
    // The start offset is the length of a range from the paragraph start to the selection start,
    // and the end extends that range to the selection end, so inner tags such as <b> don't count.
    assertTrue(script.contains("r.setStart(p||g.startContainer,0);r.setEnd(g.startContainer,g.startOffset);var a=r.toString().length;" +
      "r.setEnd(g.endContainer,g.endOffset);") && script.contains("start:a,end:r.toString().length,"))
  }

  @Test
  fun pageMessagesAndBoundarySwipes() {
    val row = FrameLayout(host.app)
    val boxes = List(3) { FrameLayout(host.app).also(row::addView) }
    boxes[1].addView(view)
    load("c", chapter)
    js("onContentTap"); js("onChapterDiscussionTap"); js("onParagraphCommentTap", "p2")
    assertEquals(listOf("reader_content_tap", "chapter_discussion_tap", "paragraph_comment_tap:p2"),
      events("onReaderEvent").map { it.getString("event") })
    js("onPageInfoChange", 3, 3)
    assertEquals("{progress=1.0, currentPage=3, totalPages=3}", events("onLocationChanged").last().toString())

    fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10f, 0))
    touch(MotionEvent.ACTION_DOWN, 300f); touch(MotionEvent.ACTION_MOVE, 200f)
    // Dragging 100 px left on the last page pulls the next box in from the 400 px width, to 300.
    assertEquals(300f, boxes[2].translationX)
    touch(MotionEvent.ACTION_UP, 100f); idle(300)
    js("onPageInfoChange", 1, 3)
    touch(MotionEvent.ACTION_DOWN, 100f); touch(MotionEvent.ACTION_MOVE, 150f)
    // On page 1 a 50 px drag to the right moves the previous box from −400 to −350.
    assertEquals(-350f, boxes[0].translationX)
    touch(MotionEvent.ACTION_UP, 150f); idle(300)
    // The 200 px drag completes, and the 50 px drag is cancelled.
    assertEquals(listOf("began next", "ended next", "began prev", "cancelled prev"),
      events("onChapterBoundarySwipe").map { it.getString("state") + " " + it.getString("direction") })
  }

  @Test
  fun brightnessModule() {
    Settings.System.putInt(host.app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
    val module = YoursReadiumModule(host.reactContext)
    fun call(f: (PromiseImpl) -> Unit) = PromiseImpl().also(f)
    // A system setting of 51 out of 255 reads as 0.2.
    assertEquals(0.2, call(module::getScreenBrightness).value as Double, 1e-6)
    // Values above 1 clamp to 1, and a negative value becomes −1, as the window attributes show.
    assertEquals(listOf(0.7, 1.0, -1.0), listOf(0.7, 1.5, -0.3).map { call { p -> module.setScreenBrightness(it, p) }.value })
    assertEquals(-1f, host.activity!!.window.attributes.screenBrightness)
    module.setScreenBrightness(0.25, PromiseImpl())
    assertEquals(0.25, call(module::getScreenBrightness).value)
    val bare = YoursReadiumModule(ReactTestHost(withActivity = false).reactContext)
    // Without an activity, setting rejects with no_activity, and reading falls back to the
    // system's 0.2.
    assertEquals("no_activity", call { bare.setScreenBrightness(0.5, it) }.code)
    assertEquals(0.2, call(bare::getScreenBrightness).value as Double, 1e-6)
  }
}
