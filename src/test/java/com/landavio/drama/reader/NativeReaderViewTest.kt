/*
 * Robolectric tests that drive NativeReaderView the way React Native does. Each test mounts a view
 * through ReactTestHost with a prop map, changes props, dispatches numeric commands and sends
 * synthetic MotionEvents. It then idles the shadowed main looper so that posted work runs, and
 * checks the emitted events, the view's page state and the text drawn on a recording canvas. The
 * tests that loop over page modes drop the view and clear the event log before the next mode, so
 * each pass reads only its own events.
 */
package com.landavio.drama.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import com.landavio.drama.reader.core.NativeReaderViewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeReaderViewTest {
  private val host = ReactTestHost()
  private val name = "NativeReaderView"
  private val manager = host.manager<NativeReaderView>(name)
  /**
   * Every helper below idles this looper after acting, so events sent from posted work are already
   * recorded when a test reads them.
   */
  private val looper = shadowOf(Looper.getMainLooper())

  /**
   * Builds a chapter prop map with 30 numbered paragraphs by default. `extra` is added with map
   * plus, so an extra key such as "initialPage" or "title" replaces the default value.
   */
  private fun chapter(index: Int, vararg extra: Pair<String, Any?>, texts: List<String> = (0 until 30).map { "第${index}章第${it}段" }) =
    mapOf("title" to "第${index}章", "chapterIndex" to index, "paragraphs" to texts.map { mapOf("text" to it) }) + extra

  /**
   * Mounts the view and idles, so the first layout's onReady and onPageChanged events already
   * exist when the test starts asserting.
   */
  private fun mount(vararg props: Pair<String, Any?>) = host.mount<NativeReaderView>(name, 7, *props).also { looper.idle() }
  private fun set(v: NativeReaderView, vararg props: Pair<String, Any?>) { host.setProps(name, v, *props); looper.idle() }
  /**
   * The assertions expect command 1 to turn forward, command 2 to turn back and command 3 n to
   * jump to zero-based page n, which is reported as current n + 1.
   */
  private fun command(v: NativeReaderView, id: Int, vararg args: Any?) { manager.dispatchCommand(v, id, JavaOnlyArray.of(*args)); looper.idle() }
  /**
   * Reads the newest event of that name; it throws if none was sent.
   */
  private fun last(event: String) = host.events(event).last().data as ReadableMap
  private fun current() = last("onPageChanged").getInt("current")
  private fun touch(v: NativeReaderView, action: Int, x: Float, y: Float, t: Long = 0) =
    v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0))
  private fun tap(v: NativeReaderView, x: Float, y: Float) {
    // Down and up share time 0, so the long-press delay never elapses and the gesture counts as a
    // plain tap.
    touch(v, MotionEvent.ACTION_DOWN, x, y); touch(v, MotionEvent.ACTION_UP, x, y); looper.idle()
  }
  private fun drag(v: NativeReaderView, from: Float, to: Float, dt: Long = 100) {
    // Sends no ACTION_UP, which leaves the view mid-drag so a test can draw the partial turn
    // before calling release. The two moves at dt and 2·dt set the gesture speed.
    touch(v, MotionEvent.ACTION_DOWN, from, 200f); touch(v, MotionEvent.ACTION_MOVE, (from + to) / 2, 200f, dt)
    touch(v, MotionEvent.ACTION_MOVE, to, 200f, 2 * dt)
  }
  private fun release(v: NativeReaderView, x: Float, t: Long = 1000) { touch(v, MotionEvent.ACTION_UP, x, 200f, t); looper.idle() }
  /**
   * Draws into a view-sized bitmap so the returned ShadowCanvas has a record of every drawText
   * call.
   */
  private fun draw(v: NativeReaderView): ShadowCanvas = Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)).also { v.draw(it) }.let { shadowOf(it) }
  private fun texts(c: ShadowCanvas) = (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text.trim() }

  @Test
  fun chapterIsLaidOutInPagesAndLandsWhereAsked() {
    val v = mount("chapter" to chapter(1))
    assertEquals(v.pages.size, last("onReady").getInt("total"))
    assertTrue(v.pages.size > 2)
    val page = last("onPageChanged")
    // With no cover or ad page, total and textTotal both equal the page count, and the first page
    // starts at paragraph 0, offset 0.
    assertEquals(listOf(1, v.pages.size, v.pages.size, 0, 0), listOf("current", "total", "textTotal", "paragraphIndex", "charOffset").map { page.getInt(it) })
    assertFalse(page.getBoolean("isCover") || page.getBoolean("isAd"))
    assertTrue(last("onPageSignature").getString("signature")!!.startsWith("第1章 "))
    // Drawn text comes in layout order: the chapter title first, then paragraph 0.
    assertEquals(listOf("第1章", "第1章第0段"), texts(draw(v)).take(2))

    set(v, "chapter" to chapter(0, "landOnCover" to true))
    assertTrue(v.pages[0].isCover && last("onPageChanged").getBoolean("isCover"))
    // Draws the cover page; the output isn't asserted.
    draw(v)
    set(v, "chapter" to chapter(2, "initialPage" to "last"))
    assertEquals(v.pages.size, current())
    set(v, "chapter" to chapter(3, "initialPage" to 1))
    assertEquals(2, current())
    set(v, "chapter" to chapter(4, "initialScrollParagraph" to 20, "initialScrollCharOffset" to 0))
    // The page chosen for a scroll anchor is whichever page holds a line of paragraph 20.
    assertTrue(v.pages[v.currentPageIndex].lines.any { it.paragraphIndex == 20 })
  }

  @Test
  fun theShowingChapterSentAgainReportsTheCoverOrPageItLandsOn() {
    val v = mount("chapter" to chapter(0))
    command(v, 3, 2)
    set(v, "chapter" to chapter(0, "landOnCover" to true))
    assertEquals(listOf(1, true), last("onPageChanged").let { listOf(it.getInt("current"), it.getBoolean("isCover")) })
    set(v, "chapter" to chapter(0, "initialPage" to 0))
    // The expected current of 2 for initialPage 0 means one page comes before the first text page
    // here.
    assertEquals(2, current())
  }

  @Test
  fun theSameChapterAfterANullOneIsLaidOutAgain() {
    val v = mount("chapter" to chapter(1))
    val total = v.pages.size
    set(v, "chapter" to null)
    // The log is cleared after the null chapter, so only the onReady from the new layout is
    // counted: exactly one, with the same total.
    host.events.clear()
    set(v, "chapter" to chapter(1))
    assertEquals(listOf(total), host.events("onReady").map { (it.data as ReadableMap).getInt("total") })
  }

  @Test
  fun commandsTapsAndSwipesTurnPagesInEachPagedMode() {
    for (mode in listOf("horizontal", "cover", "none")) {
      val v = mount("pageMode" to mode, "chapter" to chapter(1))
      val (w, h) = v.width.toFloat() to v.height.toFloat()
      command(v, 1); assertEquals(mode, 2, current())
      command(v, 3, 3); assertEquals(mode, 4, current())
      command(v, 2); assertEquals(mode, 3, current())
      tap(v, w - 10, h / 2); assertEquals(mode, 4, current())
      tap(v, 10f, h / 2); assertEquals(mode, 3, current())
      // The drag starts on page index 2, so the page that should show through is index 3. Its
      // first paragraph is drawn in horizontal and cover modes but not in "none".
      drag(v, w - 20, 40f)
      assertEquals(mode, mode != "none", texts(draw(v)).contains("第1章第${v.pages[3].lines[0].paragraphIndex}段"))
      release(v, 40f); assertEquals(mode, 4, current())
      drag(v, 40f, w - 20); release(v, w - 20); assertEquals(mode, 3, current())
      // Moving 40 px over a second and releasing at 2000 ms is too short and too slow to turn, so
      // the page stays and dragOffset settles to 0.
      drag(v, 100f, 60f, 1000); release(v, 60f, 2000); assertEquals(mode, 3, current())
      assertEquals(0f, v.dragOffset)
      tap(v, w / 2, h / 2)
      assertEquals(listOf(w / 2, h / 2).map { it.toDouble() }, last("onTapCenter").let { listOf(it.getDouble("x"), it.getDouble("y")) })
      // After a second of idling with no long press there must be no selection event.
      looper.idleFor(Duration.ofSeconds(1))
      assertTrue(mode, host.events("onTextSelection").isEmpty())
      manager.onDropViewInstance(v); host.events.clear()
    }
  }

  @Test
  fun turnsSentInOneBatchEachLandAPage() {
    for (mode in listOf("horizontal", "cover")) {
      val v = mount("pageMode" to mode, "chapter" to chapter(1))
      // Both commands are queued before the looper runs, and each must still turn one page: 1 → 3,
      // then 3 → 1.
      repeat(2) { manager.dispatchCommand(v, 1, null) }; looper.idle()
      assertEquals(mode, 3, current())
      repeat(2) { manager.dispatchCommand(v, 2, null) }; looper.idle()
      assertEquals(mode, 1, current())
      manager.onDropViewInstance(v); host.events.clear()
    }
  }

  @Test
  fun aTouchDuringATurnReportsThePageItLands() {
    val v = mount("chapter" to chapter(1))
    host.events.clear()
    // Two quick taps on the right edge with no idle in between must report 2 and then 3, one event
    // per landed page.
    repeat(2) { touch(v, MotionEvent.ACTION_DOWN, v.width - 10f, v.height / 2f); touch(v, MotionEvent.ACTION_UP, v.width - 10f, v.height / 2f) }
    looper.idle()
    assertEquals(listOf(2, 3), host.events("onPageChanged").map { (it.data as ReadableMap).getInt("current") })
  }

  @Test
  fun chapterEdgesAskForNeighboursAndPreviewThem() {
    // Keeps only the chapter-edge events, in the order they were sent.
    fun edges() = host.events.map { it.name }.filter { it.endsWith("Req") || it == "onChapterEnd" }
    for (mode in listOf("horizontal", "cover", "none")) {
      val v = mount("pageMode" to mode, "chapter" to chapter(1, "initialPage" to "last"), "nextChapter" to chapter(2))
      // Turning past the last page with hasNextChapter still unset sends onChapterEnd in the paged
      // modes, but nothing in "none".
      command(v, 1)
      val bookEnd = if (mode == "none") listOf() else listOf("onChapterEnd")
      assertEquals(mode, bookEnd, edges())
      set(v, "hasNextChapter" to true)
      drag(v, v.width - 20f, 40f)
      // Once hasNextChapter is set, dragging past the end shows the next chapter's title, except
      // in "none".
      assertEquals(mode, mode != "none", texts(draw(v)).contains("第2章"))
      release(v, 40f)
      // The turn that is released adds onChapterEnd and then onNextChapterReq.
      assertEquals(mode, bookEnd + listOf("onChapterEnd", "onNextChapterReq"), edges())
      set(v, "chapter" to chapter(2), "hasPrevChapter" to true)
      assertEquals(mode, 1, current())
      command(v, 2)
      // Turning back from the first page with hasPrevChapter set ends with onPrevChapterReq.
      assertEquals(mode, "onPrevChapterReq", host.events.last().name)
      manager.onDropViewInstance(v); host.events.clear()
    }
  }

  @Test
  fun typographyAndInsetsReflowKeepingThePlaceAndThemesRecolour() {
    val v = mount("chapter" to chapter(0))
    command(v, 3, 3)
    // Remembers the first paragraph on page index 3; each reflow below must keep a page that shows
    // it.
    val para = v.pages[3].lines[0].paragraphIndex
    for (prop in listOf("fontSize" to 20, "lineHeight" to 2.4, "topInset" to 24, "bottomInset" to 30)) {
      set(v, prop)
      assertTrue(prop.first, v.pages[v.currentPageIndex].lines.any { it.paragraphIndex == para })
    }
    // Both values are 20 more than the insets just set (24 and 30). That is the same 20 px the
    // other tests add to a line's yOffset.
    assertEquals(listOf(44, 50), listOf(v.contentPadding.top, v.contentPadding.bottom))
    val first = v.pages[v.currentPageIndex].lines[0].paragraphIndex
    set(v, "pageMode" to "cover")
    // Changing the page mode reflows the chapter too, and must keep the first paragraph of the
    // current page on screen.
    assertTrue(v.pages[v.currentPageIndex].lines.any { it.paragraphIndex == first })
    set(v, "theme" to "night")
    assertEquals(Color.parseColor("#1A1A1A"), (v.background as ColorDrawable).color)
    set(v, "customBackgroundColor" to "#FFFFFF")
    assertEquals(Color.WHITE, (v.background as ColorDrawable).color)
    set(v, "customBackgroundColor" to "")
    assertEquals(Color.parseColor("#9D9D9D"), v.textPaint.color)
  }

  @Test
  fun longPressSelectsAWordWhoseHandlesDrag() {
    // The title is replaced with a text whose full-width comma separates two words.
    val v = mount("chapter" to chapter(1, texts = listOf("第一段", "第二段")) + ("title" to "你好，世界"))
    val title = v.pages[0].lines[0]
    touch(v, MotionEvent.ACTION_DOWN, 20f, 30f)
    // Holding past longPressTimeout before lifting turns the touch into a long press, which
    // selects the word under (20, 30).
    looper.idleFor(Duration.ofMillis(v.longPressTimeout + 1))
    touch(v, MotionEvent.ACTION_UP, 20f, 30f)
    val word = last("onTextSelection")
    assertEquals(listOf("select", "你好"), listOf(word.getString("action"), word.getString("text")))
    // The title counts as paragraph -1, and the word covers offsets 0 to 2, that is, "你好".
    assertEquals(listOf(-1, 0, 2), listOf("paragraphIndex", "startOffset", "endOffset").map { word.getInt(it) })
    // A point just below the title line's descent, which the test expects to lie on the
    // selection's end handle. The 20 is the content padding.
    val handleY = 20 + title.layout.getLineBaseline(0) + title.layout.paint.fontMetrics.descent + 5.5f
    // Pressing at the x of offset 2, the selection's end, picks up that handle and reports
    // "dragging".
    touch(v, MotionEvent.ACTION_DOWN, 20f + title.layout.getPrimaryHorizontal(2), handleY)
    assertEquals("dragging", last("onTextSelection").getString("action"))
    val second = v.pages[0].lines[2]
    touch(v, MotionEvent.ACTION_MOVE, 200f, 20 + second.yOffset + 5)
    touch(v, MotionEvent.ACTION_UP, 200f, 20 + second.yOffset + 5)
    val dragged = last("onTextSelection")
    val segments = dragged.getArray("segments")!!
    assertEquals(listOf(-1, 0, 1), (0 until segments.size()).map { segments.getMap(it)!!.getInt("paragraphIndex") })
    // When the selection spans several paragraphs, the test expects endOffset to be -1 and the
    // ranges to be read from "segments".
    assertEquals(-1, dragged.getInt("endOffset"))
    // Command 5 clears the selection.
    command(v, 5)
    assertFalse(v.isSelectionActive())
  }

  @Test
  fun highlightsDrawFillsAndUnderlinesAndANoteAnswersATap() {
    val v = mount("chapter" to chapter(1), "highlights" to listOf(
      mapOf("paragraphIndex" to 0, "startOffset" to 2, "endOffset" to 5, "type" to "highlight"),
      mapOf("paragraphIndex" to 1, "startOffset" to 0, "endOffset" to 9, "type" to "underline", "dashed" to true, "hasNoteMarker" to true)))
    val c = draw(v)
    val rect = (0 until c.rectPaintHistoryCount).map { c.getDrawnRect(it) }.single { it.paint.color == v.highlightPaint.color }
    assertEquals(20f + v.pages[0].lines[1].yOffset, rect.top)
    // The dashed underline is found by the identity of its path effect and must sit below the top
    // of paragraph 1's line.
    val line = (0 until c.linePaintHistoryCount).map { c.getDrawnLine(it) }.single { it.paint.pathEffect === v.dashedEffect }
    assertTrue(line.startY > 20f + v.pages[0].lines[2].yOffset)
    // A tap just inside the left padding on paragraph 1's line hits the note marker. It reports
    // paragraph 1 at offset 0 and doesn't turn the page.
    tap(v, 21f, 20f + v.pages[0].lines[2].yOffset + 5)
    assertEquals(listOf(1, 0), last("onNoteMarkerTap").let { listOf(it.getInt("paragraphIndex"), it.getInt("startOffset")) })
    assertEquals(1, current())
  }

  @Test
  fun droppingTheViewReleasesIt() {
    val v = mount("chapter" to chapter(1))
    // The turn is dispatched and the view is dropped before the looper runs, so the queued work
    // must neither send events nor move the page.
    manager.dispatchCommand(v, 1, null)
    manager.onDropViewInstance(v)
    host.events.clear()
    looper.idle()
    assertTrue(host.events.isEmpty())
    assertEquals(0, v.currentPageIndex)
  }

  @Test
  fun anImperativeNextPageFromTheBridgeThreadTurnsThePageOnTheUiThread() {
    val v = mount("chapter" to chapter(1))
    // The bridge calls the manager's @ReactMethod on its native-modules thread: the view is left
    // alone until the UI thread runs.
    Thread { (manager as NativeReaderViewManager).nextPage(v.id) }.apply { start(); join() }
    // The view must still be idle right after the thread returns; the page turns only once the
    // main looper runs.
    assertFalse(v.isAnimating())
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals(2, current())
  }
}
