package com.landavio.drama.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import app.reader.model.PageLine
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Scroll mode through the manager, as the host mounts it: pageMode "scroll", commands 1, 2, 5, 6, 7. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "xxhdpi")
class ScrollModeTest {
  private val host = ReactTestHost()
  private val name = "NativeReaderView"
  private val manager = host.manager<NativeReaderView>(name)
  private val looper = shadowOf(Looper.getMainLooper())

  // Legacy graphics breaks lines only at "\n": three lines a paragraph, as a phone wraps it.
  private fun chap(i: Int, n: Int, text: String = "夜色渐深，城里的灯一盏盏亮起来，\n他沿着河岸慢慢走着，\n想着白天的事。") =
    mapOf("title" to "第${i}章", "chapterIndex" to i, "paragraphs" to (0 until n).map { mapOf("text" to "第${i}章第${it}段$text") })
  private fun mount(chapter: Map<String, Any?>, hasPrev: Boolean = true): NativeReaderView =
    host.mount<NativeReaderView>(name, 7, "pageMode" to "scroll", "hasNextChapter" to true, "hasPrevChapter" to hasPrev,
      "chapter" to chapter).also { looper.idle() }
  // The scroller's frames re-post at once, so they are run one by one as the clock moves.
  private fun frames(n: Int = 30) = repeat(n) { SystemClock.sleep(16); looper.runOneTask() }
  private fun command(v: NativeReaderView, id: Int, vararg args: Any?) =
    manager.dispatchCommand(v, id, if (args.isEmpty()) null else JavaOnlyArray.of(*args))
  private fun touch(v: NativeReaderView, action: Int, x: Float, y: Float, t: Long) =
    v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0))
  private fun tap(v: NativeReaderView, x: Float, y: Float) { touch(v, ACTION_DOWN, x, y, 0); touch(v, ACTION_UP, x, y, 50) }
  // A drag of n moves of dy px, dt ms apart, released where it ends.
  private fun drag(v: NativeReaderView, y: Float, dy: Float, n: Int, dt: Long) {
    touch(v, ACTION_DOWN, 540f, y, 0)
    for (i in 1..n) touch(v, ACTION_MOVE, 540f, y + dy * i, dt * i)
    touch(v, ACTION_UP, 540f, y + dy * n, dt * n + dt)
  }
  private fun screenY(v: NativeReaderView, l: PageLine) = v.contentPaddingTop + l.yOffset - v.scrollY
  private fun topLine(v: NativeReaderView) =
    v.scrollLines.first { it.yOffset + it.layout.getLineBottom(it.lineIndex) - it.layout.getLineTop(it.lineIndex) > v.scrollY }
  private fun data(event: String) = host.events(event).last().data as ReadableMap

  @Test
  fun threeChaptersInOneColumnWithDragFlingTapAndPageCommands() {
    val v = mount(chap(1, 30) + mapOf("nextChapter" to chap(2, 30), "prevChapter" to chap(0, 30)))
    assertEquals(setOf(-1, 0, 1), v.scrollLines.map { it.chapterOffset }.toSet())
    assertEquals(0 to -1, topLine(v).let { it.chapterOffset to it.paragraphIndex })
    val page = (v.viewHeight - v.contentPaddingTop - v.contentPaddingBottom).toFloat()
    var y = v.scrollY
    tap(v, 540f, v.viewHeight - 60f); frames()
    assertEquals(y + page, v.scrollY, 1f)
    y = v.scrollY
    command(v, 1); frames()
    assertEquals(y + v.viewHeight, v.scrollY, 1f)
    command(v, 2); frames()
    assertEquals(y, v.scrollY, 1f)
    // A sideways swipe belongs to the parent: no scroll, no tap.
    touch(v, ACTION_DOWN, 100f, 800f, 0); touch(v, ACTION_MOVE, 500f, 810f, 50); touch(v, ACTION_UP, 500f, 810f, 100); frames()
    assertEquals(y, v.scrollY, 1f)
    // A fast upward flick flings past the finger's 600px.
    drag(v, 1200f, -100f, 6, 10); frames(60)
    assertTrue(v.scrollY > y + 1200)
    assertTrue(host.events("onTapCenter").isEmpty())
  }

  @Test
  fun autoScrollCommandsStartAndStop() {
    val v = mount(chap(1, 30))
    val y0 = v.scrollY
    command(v, 6); looper.idleFor(Duration.ofSeconds(1))
    val slow = v.scrollY - y0
    assertEquals(62f, slow, 6f)
    command(v, 6, 600.0); looper.idleFor(Duration.ofSeconds(1))
    assertEquals(10 * slow, v.scrollY - y0 - slow, 0.05f * 10 * slow)
    command(v, 7); val stopped = v.scrollY; looper.idleFor(Duration.ofSeconds(1))
    assertEquals(stopped, v.scrollY, 0f)
    // The stop is the auto-scroll's settle: it sends where the reader now is.
    assertEquals(topLine(v).paragraphIndex, data("onScrollProgress").getInt("paragraphIndex"))
  }

  @Test
  fun progressIsSentAndModeSwitchesKeepTheParagraph() {
    val v = mount(chap(1, 30), hasPrev = false)
    command(v, 1); frames()
    drag(v, 1200f, -80f, 10, 200); frames(60)
    val para = topLine(v).paragraphIndex
    assertEquals(para, data("onScrollProgress").getInt("paragraphIndex"))
    host.setProps(name, v, "pageMode" to "horizontal"); looper.idle()
    val page = v.pages[v.currentPageIndex].lines
    assertTrue(v.currentPageIndex > 0 && page.any { it.paragraphIndex == para })
    host.setProps(name, v, "pageMode" to "scroll"); looper.idle()
    assertEquals(page.first().paragraphIndex, topLine(v).paragraphIndex)
  }

  @Test
  fun chapterHandoverAdvancesAndRetreatsWithoutAJump() {
    val v = mount(chap(1, 30) + mapOf("nextChapter" to chap(2, 30), "prevChapter" to chap(0, 30)))
    var n = 0
    while (host.events("onScrollChapterAdvance").isEmpty() && n++ < 40) { command(v, 1); frames() }
    assertEquals(setOf(-1, 0), v.scrollLines.map { it.chapterOffset }.toSet())
    val y = v.scrollY; val top = topLine(v).layout.text
    // The advanced chapter arrives without the one after it: nothing moves.
    host.setProps(name, v, "chapter" to chap(2, 30) + mapOf("prevChapter" to chap(1, 30))); looper.idle()
    assertEquals(y, v.scrollY, 0f); assertEquals(top, topLine(v).layout.text)
    n = 0
    while (host.events("onNextChapterReq").isEmpty() && n++ < 40) { command(v, 1); frames() }
    assertEquals(1, host.events("onChapterEnd").size)
    n = 0
    while (host.events("onScrollChapterRetreat").isEmpty() && n++ < 80) { command(v, 2); frames() }
    assertEquals(setOf(0, 1), v.scrollLines.map { it.chapterOffset }.toSet())
    val top2 = topLine(v).layout.text
    host.setProps(name, v, "chapter" to chap(1, 30) + mapOf("nextChapter" to chap(2, 30))); looper.idle()
    assertEquals(top2, topLine(v).layout.text)
    assertTrue(host.events("onPrevChapterReq").isEmpty())
    n = 0
    while (host.events("onPrevChapterReq").isEmpty() && n++ < 40) { command(v, 2); frames() }
    assertEquals(0f, v.scrollY, 0f)
  }

  @Test
  fun stalePayloadWhileAdvancingChangesNothing() {
    val v = mount(chap(1, 3) + mapOf("nextChapter" to chap(2, 30)))
    var n = 0
    while (host.events("onScrollChapterAdvance").isEmpty() && n++ < 10) { command(v, 1); frames() }
    // Another chapter's payload arrives while chapter 2 is awaited; a relayout still shows chapters 1 and 2.
    host.setProps(name, v, "chapter" to chap(0, 3) + mapOf("nextChapter" to chap(1, 3))); looper.idle()
    host.setProps(name, v, "fontSize" to 18); looper.idle()
    assertEquals(listOf("第1章", "第2章"), v.scrollLines.filter { it.paragraphIndex == -1 }.map { it.layout.text.toString() })
  }

  @Test
  fun aChapterSwitchedToWithoutItsPreviousDropsTheOldOne() {
    val v = mount(chap(5, 5) + mapOf("prevChapter" to chap(4, 5), "nextChapter" to chap(6, 5)))
    // A jump to chapter 9 that comes without the chapter before it: going back up stays in it.
    host.setProps(name, v, "chapter" to chap(9, 20) + mapOf("nextChapter" to chap(10, 5))); looper.idle()
    command(v, 1); frames()
    command(v, 2); frames()
    assertTrue(host.events("onScrollChapterRetreat").isEmpty())
    assertEquals(listOf(0, 1), v.scrollLines.filter { it.paragraphIndex == -1 }.map { it.chapterOffset })
  }

  @Test
  fun autoScrollAdvancesChapterAfterChapter() {
    val v = mount(chap(1, 20) + mapOf("nextChapter" to chap(2, 20)))
    command(v, 6, 3000.0)
    var sent = 0
    // Each advance asks for its chapter, which comes back with the one after it.
    repeat(80) {
      looper.idleFor(Duration.ofMillis(100))
      val n = host.events("onScrollChapterAdvance").size
      if (n > sent) { sent = n; host.setProps(name, v, "chapter" to chap(1 + n, 20) + mapOf("nextChapter" to chap(2 + n, 20))) }
    }
    assertTrue("advances: $sent", sent >= 3)
  }

  @Test
  fun prevPageRetreatsChapterAfterChapter() {
    val v = mount(chap(10, 5) + mapOf("prevChapter" to chap(9, 5), "nextChapter" to chap(11, 5)))
    var sent = 0
    // Each retreat asks for its chapter, which comes back with the one before it.
    repeat(20) {
      command(v, 2); frames()
      val n = host.events("onScrollChapterRetreat").size
      if (n > sent) { sent = n; host.setProps(name, v, "chapter" to chap(10 - n, 5) + mapOf("prevChapter" to chap(9 - n, 5))); looper.idle() }
    }
    assertTrue("retreats: $sent", sent >= 3)
  }

  @Test
  fun shortChaptersRetreatOnlyWhenScrolledBackUp() {
    // One line a paragraph: the advance fires at the maximum scroll, above the end of chapter 5.
    val v = mount(chap(5, 3, "。") + mapOf("nextChapter" to chap(6, 3, "。")))
    var n = 0
    while (host.events("onScrollChapterAdvance").isEmpty() && n++ < 10) { command(v, 1); frames() }
    host.setProps(name, v, "chapter" to chap(6, 3, "。") + mapOf("prevChapter" to chap(5, 3, "。"), "nextChapter" to chap(7, 3, "。"))); looper.idle()
    command(v, 1); frames()
    assertTrue(host.events("onScrollChapterRetreat").isEmpty())
    assertTrue(v.scrollLines.any { it.paragraphIndex == -1 && it.layout.text.toString() == "第7章" })
    // Chapter 7 is reached in turn; moving back up from it retreats.
    host.setProps(name, v, "chapter" to chap(7, 3, "。") + mapOf("prevChapter" to chap(6, 3, "。"))); looper.idle()
    command(v, 2); frames()
    assertEquals(1, host.events("onScrollChapterRetreat").size)
  }

  @Test
  fun commandsWithEmptyArgsTakeTheirDefaults() {
    val v = mount(chap(1, 30))
    val none = JavaOnlyArray.of()
    val y0 = v.scrollY
    manager.dispatchCommand(v, 6, none); looper.idleFor(Duration.ofSeconds(1))
    assertEquals(62f, v.scrollY - y0, 6f)
    command(v, 7)
    host.setProps(name, v, "pageMode" to "horizontal", "commentCounts" to listOf(3)); looper.idle()
    command(v, 3, 2)
    for (id in listOf(3, 4, 8)) manager.dispatchCommand(v, id, none)
    assertEquals(0, v.currentPageIndex)
    assertEquals(0, v.commentCounts.size)
    assertEquals(1, data("onPageChanged").getInt("bannerFromPage"))
  }

  @Test
  fun chaptersJoinedWhileScrollingKeepTheirAuthorNote() {
    val note = mapOf("authorNote" to mapOf("paragraphs" to listOf("谢谢支持。", "明天见。")))
    val v = mount(chap(3, 30))
    // Chapter 3 again, with its neighbours: chapter 2 is prepended above it and chapter 4 appended below.
    host.setProps(name, v, "chapter" to chap(3, 30) + mapOf("prevChapter" to chap(2, 3) + note, "nextChapter" to chap(4, 3) + note))
    looper.idle()
    fun rel(c: Int) = v.scrollLines.filter { it.chapterOffset == c }.let { ls -> ls.map { it.paragraphIndex to it.yOffset - ls[0].yOffset } }
    val joined = listOf(rel(-1), rel(1))
    assertTrue(joined.all { r -> r.map { it.first }.containsAll(listOf(-2, -3, -4)) })
    // Laid out afresh by layoutChapters, both chapters, notes included, are line for line the same.
    host.setProps(name, v, "pageMode" to "horizontal"); host.setProps(name, v, "pageMode" to "scroll"); looper.idle()
    assertEquals(joined, listOf(rel(-1), rel(1)))
  }

  @Test
  fun selectionHighlightsAndBubblesStayInTheirChapter() {
    val v = mount(chap(1, 1, "甲乙。") + mapOf("nextChapter" to chap(2, 10, "甲乙。")))
    val (cur, next) = listOf(0, 1).map { c -> v.scrollLines.first { it.chapterOffset == c && it.paragraphIndex == 0 } }
    host.setProps(name, v, "highlights" to listOf(mapOf("paragraphIndex" to 0, "startOffset" to 0, "endOffset" to 9, "hasNoteMarker" to true)),
      "commentCounts" to listOf(3))
    val c = shadowOf(Canvas(Bitmap.createBitmap(v.viewWidth, v.viewHeight, Bitmap.Config.ARGB_8888)).also { v.draw(it) })
    // The shadow records content y (the column is translated): one fill, on the current chapter's line.
    assertEquals(listOf(cur.yOffset), (0 until c.rectPaintHistoryCount).map { c.getDrawnRect(it) }
      .filter { it.paint.color == v.highlightPaint.color }.map { it.top })
    // The comment bubble (its count, 3) sits just after the current chapter's paragraph 0, and only there.
    fun bubble(l: PageLine) = v.contentPaddingLeft + l.layout.getLineRight(0) + 6 * v.density to screenY(v, l) + l.layout.getLineBottom(0) / 2
    val count = (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) }.single { it.text == "3" }
    assertTrue(count.x > v.contentPaddingLeft + cur.layout.getLineRight(0) && count.y in cur.yOffset..cur.yOffset + cur.layout.getLineBottom(0))
    for (l in listOf(cur, next)) { bubble(l).let { (x, y) -> tap(v, x, y) }; assertEquals(0, data("onCommentTap").getInt("paragraphIndex")) }
    assertEquals(1, host.events("onCommentTap").size)
    // A long press on the next chapter's paragraph 0 selects that chapter's text.
    touch(v, ACTION_DOWN, 300f, screenY(v, next) + 30, 0); looper.idleFor(Duration.ofMillis(v.longPressTimeout + 50))
    assertTrue(data("onTextSelection").getString("text")!!.startsWith("第2章"))
    assertEquals(screenY(v, next), data("onTextSelection").getMap("frame")!!.getDouble("y").toFloat() * v.density, 60f)
    command(v, 5)
    assertTrue(!v.isSelectionActive())
    // The note marker is the current chapter's: a tap on the next chapter's paragraph 0 is no note tap.
    // (Taps land on the line's first char: a legacy layout measures the whole line as one run.)
    val x = v.contentPaddingLeft + 1f
    tap(v, x, screenY(v, cur) + 30)
    assertEquals(1, host.events("onNoteMarkerTap").size)
    tap(v, x, screenY(v, next) + 30); frames()
    assertEquals(1, host.events("onNoteMarkerTap").size)
  }

  @Test
  fun edgesInitialPageAndNewChapterPosition() {
    val v = mount(chap(1, 30) + mapOf("initialPage" to 2), hasPrev = false)
    val first = v.pages[2].lines.first()
    assertEquals(first.paragraphIndex to first.layout.getLineStart(first.lineIndex),
      topLine(v).let { it.paragraphIndex to it.layout.getLineStart(it.lineIndex) })
    host.setProps(name, v, "chapter" to chap(5, 30)); looper.idle()
    assertEquals(0f, v.scrollY, 0f)
    command(v, 2); frames()
    assertTrue(host.events("onPrevChapterReq").isEmpty())
    // Rubber band at the top: 0.3 of the finger's way past the edge, then back.
    touch(v, ACTION_DOWN, 540f, 300f, 0)
    for (i in 1..40) touch(v, ACTION_MOVE, 540f, 300f + 10 * i, 100L * i)
    assertEquals(-120f, v.scrollY, 1f)
    touch(v, ACTION_UP, 540f, 700f, 4100); frames()
    assertEquals(0f, v.scrollY, 0f)
  }
}
