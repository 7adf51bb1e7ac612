/*
 * Tests NativeReaderView's ad features through its manager on a fixed 360x640 dp xxhdpi screen
 * (1080x1920 px, which the touch points and bitmaps assume). Pages are turned with commands 1
 * (next), 2 (back) and 3 (jump to an index), and state is read from the view's pages, scrollLines
 * and adManager and from onPageChanged. Private ad state (slotHandlers, expressAd) is reached by
 * reflection, so renaming those fields breaks these tests. Each mount and command idles the looper
 * so that posted layout, ad loads and events finish before anything is checked.
 */
package com.landavio.drama.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.reader.model.PageLine
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import com.landavio.drama.gromore.FeedExpressAdHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Ad pages, scroll-mode ad gaps and the bottom banner's room, through NativeReaderView's manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class AdPageTest {
  private val host = ReactTestHost()
  private val name = "NativeReaderView"
  private val manager = host.manager<NativeReaderView>(name)
  private val looper = shadowOf(Looper.getMainLooper())
  // LEGACY text doesn't wrap: "\n" gives each paragraph the four lines it wraps to on a device.
  private val paras = (1..60).map { mapOf("text" to "第${it}段。夜色渐深，\n城里的灯一盏盏亮起来，\n他沿着河岸慢慢走着，\n想着白天发生的事情。") }

  /**
   * Every mount uses tag 7, puts the chapter after the given props, and ends with 50 ms of looper
   * time so the chapter is paginated before pages are read.
   */
  private fun mount(vararg props: Pair<String, Any?>, chapter: Map<String, Any> = mapOf("title" to "第二章", "chapterIndex" to 1, "paragraphs" to paras)) =
    host.mount<NativeReaderView>(name, 7, *props, "chapter" to chapter).also { looper.idleFor(Duration.ofMillis(50)) }
  private fun command(v: NativeReaderView, id: Int, vararg args: Any?) { manager.dispatchCommand(v, id, JavaOnlyArray.of(*args)); looper.idle() }
  private fun lastPage() = host.events("onPageChanged").last().data as ReadableMap
  private fun ads(v: NativeReaderView) = v.pages.indices.filter { v.pages[it].isAd }
  /**
   * Identifies a line by whether it is a title, its paragraph and the character offset it starts
   * at, which hold across re-pagination; this lets lines be matched after a reflow or a rebuild.
   */
  private fun key(l: PageLine) = "${l.isTitle}:${l.paragraphIndex}:${l.layout.getLineStart(l.lineIndex)}"
  /**
   * Bottom in content coordinates: the line's yOffset plus its own height taken from the layout.
   */
  private fun bottom(l: PageLine) = l.yOffset + l.layout.getLineBottom(l.lineIndex) - l.layout.getLineTop(l.lineIndex)
  /**
   * True when each scroll line starts no higher than the bottom of the one before, with half a
   * pixel of float slack.
   */
  private fun noOverlap(v: NativeReaderView) = v.scrollLines.zipWithNext().all { (a, b) -> b.yOffset >= bottom(a) - 0.5f }

  /**
   * Reads the private slotHandlers array; the cast fails if that slot has no handler.
   */
  private fun handler(v: NativeReaderView, slot: Int) =
    (v.adManager.javaClass.getDeclaredField("slotHandlers").apply { isAccessible = true }.get(v.adManager) as Array<*>)[slot] as FeedExpressAdHandler
  private fun feedAd(v: NativeReaderView, slot: Int) =
    FeedExpressAdHandler::class.java.getDeclaredField("expressAd").apply { isAccessible = true }.get(handler(v, slot)) as TTNativeExpressAd

  private var time = SystemClock.uptimeMillis()
  /**
   * Both downTime and eventTime take the clock's current value, which then moves on 400 ms. Each
   * event is recycled after dispatch.
   */
  private fun touch(v: NativeReaderView, action: Int, x: Float, y: Float) =
    MotionEvent.obtain(time, time.also { time += 400 }, action, x, y, 0).also { v.dispatchTouchEvent(it); it.recycle() }
  private fun dragUp(v: NativeReaderView) {
    // Drags 1000 px up from the lower part of the screen in two moves, then lets go; the 50 ms
    // idle lets the scroll settle.
    touch(v, MotionEvent.ACTION_DOWN, 540f, 1700f); touch(v, MotionEvent.ACTION_MOVE, 540f, 1500f)
    touch(v, MotionEvent.ACTION_MOVE, 540f, 700f); touch(v, MotionEvent.ACTION_UP, 540f, 700f)
    looper.idleFor(Duration.ofMillis(50))
  }

  @Test
  fun adPagesFollowTheIntervalHoldTheFeedAdAndGoOnDislikeOrWhenTurnedOff() {
    val v = mount("adEnabled" to true, "adInterval" to 2)
    repeat(6) { command(v, 1) }
    // The first ad comes after adInterval + 1 text pages and each later one after adInterval more:
    // indices 3 and 6 here, and 4 and 8 with an interval of 3. The sixth turn lands on the ad at
    // 6, so onPageChanged reports isAd.
    assertEquals(listOf(3, 6), ads(v))
    assertTrue(lastPage().getBoolean("isAd"))
    val container = v.adManager.adContainer!!
    assertEquals(View.VISIBLE, container.visibility)
    // The container holds the slot 0 feed ad's own view as its first child.
    assertSame(feedAd(v, 0).expressAdView, container.getChildAt(0))

    // A leftward drag from x 900 to 600, drawn once, leaves a negative dragOffset that the
    // container follows as its translationX, so the ad moves with the page. The cancel ends the
    // drag without a turn.
    touch(v, MotionEvent.ACTION_DOWN, 900f, 1000f); touch(v, MotionEvent.ACTION_MOVE, 600f, 1000f)
    v.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    assertTrue(v.dragOffset < 0f)
    assertEquals(v.dragOffset, container.translationX, 0.01f)
    touch(v, MotionEvent.ACTION_CANCEL, 600f, 1000f)

    // Jumping to the first ad and disliking it removes that ad page: the later ad shifts from 6 to
    // 5, the current page is text, and the container is hidden.
    command(v, 3, 3)
    feedAd(v, 0).selectDislikeReason(0, "不感兴趣")
    looper.idle()
    assertEquals(listOf(5), ads(v))
    assertFalse(lastPage().getBoolean("isAd"))
    assertEquals(View.GONE, container.visibility)

    // Turning ads off removes every remaining ad page.
    host.setProps(name, v, "adEnabled" to false)
    looper.idle()
    assertEquals(emptyList<Int>(), ads(v))
  }

  @Test
  fun anAdPageFitsItsAdViewToThePage() {
    // The stand-in's ad view, like a template ad, grows to the room it is given.
    val v = mount("adEnabled" to true, "adInterval" to 2, "pageMode" to "cover")
    val ad = { feedAd(v, 0).expressAdView }
    // Null when the ad view's size is within the page width and the height below the top padding;
    // otherwise its WxH text, which then shows in the failed assertion.
    val fits = { "${ad().width}x${ad().height}".takeUnless { ad().width in 1..v.width && ad().height in 1..v.height - v.contentPadding.top } }
    repeat(2) { command(v, 1) }
    // A second of looper time lets the ad load before the drag.
    looper.idleFor(Duration.ofSeconds(1))
    // Drawn while a finger drags toward the ad page, which mounts the ad view.
    touch(v, MotionEvent.ACTION_DOWN, 900f, 1000f); touch(v, MotionEvent.ACTION_MOVE, 600f, 1000f)
    v.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    assertEquals(null, fits())
    // Dragging on to x 200 and releasing completes the turn onto the ad page.
    touch(v, MotionEvent.ACTION_MOVE, 200f, 1000f); touch(v, MotionEvent.ACTION_UP, 200f, 1000f)
    looper.idleFor(Duration.ofSeconds(1))
    assertTrue(lastPage().getBoolean("isAd"))
    // A finger drags the ad page in cover mode, where the page draws the ad view itself.
    touch(v, MotionEvent.ACTION_DOWN, 900f, 1000f); touch(v, MotionEvent.ACTION_MOVE, 600f, 1000f)
    v.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
    assertEquals(null, fits())
    touch(v, MotionEvent.ACTION_CANCEL, 600f, 1000f)
  }

  @Test
  fun scrollModeHoldsTheAdInUpToTwoGapsThatMoveWithTheText() {
    val v = mount("adEnabled" to true, "adInterval" to 2, "pageMode" to "scroll")
    // Auto-scroll retires no gap: the second comes about adInterval - 1 pages of text after the first.
    command(v, 6, 3000.0)
    var ticks = 0
    // Polls in 100 ms steps, up to 100 times, until two gaps exist; then command 7 stops
    // auto-scroll.
    while (v.adManager.scrollSpacers.size < 2 && ticks++ < 100) looper.idleFor(Duration.ofMillis(100))
    command(v, 7)
    val (a, b) = v.adManager.scrollSpacers
    // With adInterval 2, adInterval - 1 is one page, so the text between the end of the first gap
    // and the start of the second, divided by one screen's content height, must be 1 within 0.25.
    assertEquals(1f, (b.contentY - a.contentY - a.height) / (v.height - v.contentPadding.top - v.contentPadding.bottom), 0.25f)

    // The first gap, scrolled off, is retired on the next drag; the second moves up with the text
    // around it and holds the ad.
    dragUp(v)
    // single() fails unless exactly one gap remains after the drag.
    val gap = v.adManager.scrollSpacers.single()
    val container = v.adManager.adContainer!!
    assertEquals(View.VISIBLE, container.visibility)
    assertSame(feedAd(v, v.adManager.activeSlot).expressAdView, container.getChildAt(0))
    // No line overlaps the gap (half-pixel slack), and some line starts exactly at its bottom
    // edge, so the text resumes right after it.
    assertTrue(v.scrollLines.none { it.yOffset < gap.contentY + gap.height - 0.5f && bottom(it) > gap.contentY + 0.5f })
    assertTrue(v.scrollLines.any { Math.abs(it.yOffset - (gap.contentY + gap.height)) < 0.5f })
    // Eight more drags must still leave no two lines overlapping.
    repeat(8) { dragUp(v) }
    assertTrue(noOverlap(v))

    // A dislike closes that ad's gap: the text below it moves up by the gap's height.
    val shut = v.adManager.scrollSpacers.last()
    val n = v.adManager.scrollSpacers.size
    // The first line below the gap is found again after the dislike by its key rather than by
    // identity.
    val below = v.scrollLines.first { it.yOffset >= shut.contentY + shut.height - 0.5f }
    feedAd(v, shut.slotIndex).selectDislikeReason(0, "不感兴趣")
    looper.idle()
    assertEquals(n - 1, v.adManager.scrollSpacers.size)
    // That line must now sit exactly the gap's height higher.
    assertEquals(below.yOffset - shut.height, v.scrollLines.first { key(it) == key(below) }.yOffset, 0.5f)
    assertTrue(noOverlap(v))
  }

  @Test
  fun adGapsMoveTheChapterBottomSoTheNextChapterComesAfterTheText() {
    val next = mapOf("title" to "第三章", "chapterIndex" to 2, "paragraphs" to paras)
    // The current chapter has 48 paragraphs and carries the next chapter, so auto-scroll runs on
    // into it.
    val v = mount("adEnabled" to true, "pageMode" to "scroll", "hasNextChapter" to true,
      chapter = mapOf("title" to "第二章", "chapterIndex" to 1, "paragraphs" to paras.take(48), "nextChapter" to next))
    command(v, 6, 3000.0)
    var ticks = 0
    // Up to 20 s of looper time (200 steps of 100 ms) until the view reports moving into the next
    // chapter.
    while (host.events("onScrollChapterAdvance").isEmpty() && ticks++ < 200) looper.idleFor(Duration.ofMillis(100))
    command(v, 7)
    // Both gaps still exist when the advance comes, so the chapter bottom checked below has to
    // include them.
    assertEquals(2, v.adManager.scrollSpacers.size)
    // The viewport top has passed the end of the chapter just left, ad gaps included.
    assertTrue(v.scrollY >= v.scrollLines.filter { it.chapterOffset == -1 }.maxOf { bottom(it) } - 0.5f)
  }

  @Test
  fun adIntervalCountsTextPagesTurnedForwardAndNeverPutsAnAdLast() {
    val v = mount("adEnabled" to true, "adInterval" to 3)
    repeat(3) { command(v, 1) }
    assertEquals(listOf(4), ads(v))
    // Past the ad, turning back takes the page off the count again, so the next ad still comes
    // after three text pages.
    repeat(3) { command(v, 1) }
    // Three turns reach page 7, the back turn returns to 6, and two more reach 8, which is the
    // next ad.
    command(v, 2)
    repeat(2) { command(v, 1) }
    assertEquals(listOf(4, 8), ads(v))
    // Jumping to the last page shows that no ad page is ever placed last.
    command(v, 3, v.pages.size - 1)
    assertFalse(v.pages.last().isAd)
  }

  @Test
  fun bannerTakesItsRoomFromTheCurrentPageOnAndGivesItBack() {
    val v = mount()
    val total = v.pages.size
    // From page index 2, command 8 with 60 reserves the banner's room from the current page on.
    // onPageChanged reports bannerFromPage 3, a 1-based page number; pages 0 and 1 stay as they
    // were, and the current page still starts with the same line.
    command(v, 3, 2)
    val frozen = v.pages.take(2)
    val top = v.pages[2].lines.first()
    command(v, 8, 60)
    assertEquals(3, lastPage().getInt("bannerFromPage"))
    assertEquals(listOf(frozen[0], frozen[1]), v.pages.take(2))
    assertEquals(key(top), key(v.pages[v.currentPageIndex].lines.first()))
    // 60 at the xxhdpi scale of 3 is 180 px off the content height; every line from page index 2
    // on must end within what is left.
    val room = v.height - v.contentPadding.top - v.contentPadding.bottom - 180
    assertTrue(v.pages.drop(2).all { p -> p.lines.all { bottom(it) <= room } })
    // Command 9 removes the banner: bannerFromPage goes back to Int.MAX_VALUE, the page count
    // returns to its first total, and the reader stays at the same line.
    command(v, 9)
    assertEquals(Int.MAX_VALUE, lastPage().getInt("bannerFromPage"))
    assertEquals(total, v.pages.size)
    assertEquals(key(top), key(v.pages[v.currentPageIndex].lines.first()))
  }

  @Test
  fun bannerReflowKeepsEveryLineAndTheTitle() {
    val v = mount()
    // The sequence of line keys over all pages, title included, must be the same before, during
    // and after the banner.
    val lines = v.pages.flatMap { p -> p.lines.map(::key) }
    command(v, 8, 60)
    assertEquals(1, lastPage().getInt("bannerFromPage"))
    assertEquals(lines, v.pages.flatMap { p -> p.lines.map(::key) })
    command(v, 9)
    assertEquals(lines, v.pages.flatMap { p -> p.lines.map(::key) })
    // The whole chapter is laid out again when the type changes: the banner then applies from page 1.
    command(v, 3, 3)
    command(v, 8, 60)
    // A font size change lays out the whole chapter again, so bannerFromPage goes back to 1 even
    // though the reader was on page index 3.
    host.setProps(name, v, "fontSize" to 18.0)
    looper.idle()
    assertEquals(1, lastPage().getInt("bannerFromPage"))
  }

  @Test
  fun aViewDroppedJustPastAnAdPageUnderAHeldFingerSendsNothingAndLoadsNoAd() {
    val v = mount("adEnabled" to true, "adInterval" to 2)
    repeat(4) { command(v, 1) }
    assertEquals(listOf(3), ads(v))
    // The third line of the current page sits at the top padding plus its yOffset in view
    // coordinates; the finger goes down 5 px into it and is never lifted.
    val line = v.pages[v.currentPageIndex].lines[2]
    touch(v, MotionEvent.ACTION_DOWN, 200f, v.contentPadding.top + line.yOffset + 5)
    // The view is dropped with the finger still down. After a second of looper time, nothing may
    // be emitted and every ad slot handler must be cleared.
    manager.onDropViewInstance(v)
    host.events.clear()
    looper.idleFor(Duration.ofSeconds(1))
    assertEquals(emptyList<String>(), host.events.map { it.name })
    assertTrue((v.adManager.javaClass.getDeclaredField("slotHandlers").apply { isAccessible = true }.get(v.adManager) as Array<*>).all { it == null })
  }

  @Test
  fun aFeedAdReleasedWhileLoadingStaysReleased() {
    val v = host.mount<NativeReaderView>(name, 7, "adEnabled" to true,
      "chapter" to mapOf("title" to "第二章", "chapterIndex" to 1, "paragraphs" to paras))
    // Measured and laid out by hand at 1080x1920, with no idle, so slot 0's ad is still loading
    // when its handler is read.
    v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 1080, 1920)
    val loading = handler(v, 0)
    assertFalse(loading.isIdle())
    // Ads are turned off during that load; after idle the handler must be neither ready nor
    // holding a view, so the late result is not kept.
    host.setProps(name, v, "adEnabled" to false)
    looper.idle()
    assertFalse(loading.isReady())
    assertEquals(null, loading.adView)
  }
}
