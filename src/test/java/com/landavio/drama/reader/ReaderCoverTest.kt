/*
 * Tests of the cover page, the per-paragraph comment bubbles, the chapter discussion box and the
 * author note, all driven through the manager's props and commands. Cover and avatar images come
 * from a local HttpServer. Its "/slow" paths block until a latch opens, so the tests can hold a
 * download back and check how late or stale images are handled. The Drawn canvas records where
 * texts, bitmaps and bitmap-filled shapes land in view coordinates, and the tests turn those
 * positions into taps. Image loads finish off the main thread, so waitFor keeps idling the looper
 * until the drawing shows the expected pixels or five seconds pass.
 */
package com.landavio.drama.reader

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Cover page, comment bubbles and the author note, driven through the manager as JS does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class ReaderCoverTest {
  private val host = ReactTestHost()
  private val name = "NativeReaderView"
  /**
   * Opaque ARGB colours, checked against the first pixel of decoded bitmaps.
   */
  private val red = 0xFFFF0000.toInt()
  private val blue = 0xFF0000FF.toInt()
  /**
   * Holds every "/slow…" response until it opens. A test opens it, and so does stop().
   */
  private val slow = CountDownLatch(1)
  /**
   * Counts down once for each "/slow…" response fully written. The two covers "/slow" and
   * "/slow2".
   */
  private val slowServed = CountDownLatch(2)
  /**
   * A solid w×4 PNG of one colour. "/wide" uses w = 8 to get an 8×4 image.
   */
  private fun png(c: Int, w: Int = 4) = ByteArrayOutputStream().also { Bitmap.createBitmap(w, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(c) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
  // Images are served from this machine; "/slow" answers red once the test lets it.
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    val images = mapOf("/red" to png(red), "/blue" to png(blue), "/wide" to png(red, 8))
    createContext("/") { ex ->
      val body = if (ex.requestURI.path.startsWith("/slow")) { slow.await(); png(red) } else images.getValue(ex.requestURI.path)
      ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
      if (ex.requestURI.path.startsWith("/slow")) slowServed.countDown()
    }
    executor = Executors.newCachedThreadPool(); start()
  }
  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * Opens the latch before stopping, so handler threads blocked on "/slow" return.
   */
  @After fun stop() { slow.countDown(); server.stop(0) }

  private val looper = shadowOf(Looper.getMainLooper())
  private fun idle() = looper.idle()
  private fun mount(vararg props: Pair<String, Any?>) = host.mount<NativeReaderView>(name, 7, *props).also { idle() }
  private fun set(v: NativeReaderView, vararg props: Pair<String, Any?>) { host.setProps(name, v, *props); idle() }
  private fun command(v: NativeReaderView, id: Int, vararg args: Any?) { host.manager<NativeReaderView>(name).dispatchCommand(v, id, JavaOnlyArray.of(*args)); idle() }
  private fun events(event: String) = host.events(event).map { it.data as ReadableMap }
  // Frames are stepped, not idled: a missed tap's scroll re-posts itself.
  private fun tap(v: NativeReaderView, at: Pair<Float, Float>) {
    // Uses real uptime stamps, with the up 40 ms after the down, so the view reads a short tap
    // rather than a long press.
    val t = SystemClock.uptimeMillis()
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.first, at.second, 0))
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at.first, at.second, 0))
    // About 640 ms of 16 ms frames, running one queued task per frame, so animations started by
    // the tap can finish.
    repeat(40) { SystemClock.sleep(16); looper.runOneTask() }
  }
  private fun waitFor(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // Polls every 20 ms and idles between checks, so callbacks posted to the main thread by a
    // finished download get to run. It fails after five seconds.
    while (!ok()) { assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20); idle() }
  }
  /**
   * The title is index + 1 and each of the n paragraphs begins with its own number, so no two
   * paragraphs have the same text.
   */
  private fun chapter(index: Int, n: Int, vararg extra: Pair<String, Any?>) = mapOf("title" to "第${index + 1}章", "chapterIndex" to index,
    "paragraphs" to (1..n).map { mapOf("text" to "第${it}段。夜色渐深，城里的灯一盏盏亮起来。") }) + extra
  /**
   * Default cover info; `extra` pairs replace keys such as "hotComment".
   */
  private fun info(vararg extra: Pair<String, Any?>) = mapOf("bookName" to "夜行", "authorName" to "某人", "bookDesc" to "很长的简介。\n".repeat(5),
    "score" to 8.6, "commentCount" to 3, "hotComment" to mapOf("id" to 1, "nickName" to "读者", "content" to "好看")) + extra

  /** Draws the view, keeping where each text (its visual centre), bitmap and bitmap-filled shape landed on screen. Legacy
   *  keeps no matrix, so translations are followed here, and measures ~1 px a char, so a glyph is taken as an em. */
  private class Drawn(v: NativeReaderView) : Canvas() {
    /**
     * Keyed by the string drawn, so a later draw of the same text replaces the earlier position.
     */
    val texts = mutableMapOf<String, Pair<Float, Float>>()
    val bitmaps = mutableListOf<Pair<Bitmap, RectF>>()
    val shaded = mutableListOf<Pair<Bitmap, RectF>>()
    /**
     * The sum of all translations since the matching save, which turns local coordinates into view
     * coordinates.
     */
    private var at = 0f to 0f
    /**
     * A stack parallel to the canvas's own save stack: save pushes the current offset and restore
     * pops it back.
     */
    private val saved = mutableListOf<Pair<Float, Float>>()
    init { v.draw(this) }
    override fun save(): Int { saved += at; return super.save() }
    override fun restore() { super.restore(); at = saved.removeAt(saved.lastIndex) }
    override fun translate(dx: Float, dy: Float) { at = at.first + dx to at.second + dy; super.translate(dx, dy) }
    private fun screen(r: RectF) = RectF(r).apply { offset(at.first, at.second) }
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
      // Treats each char as one em wide and shifts to the centre by alignment. For LEFT, two chars
      // at textSize 30 give w = 60, so the centre is x + 30. For RIGHT it is x − 30, and for
      // CENTER it is x itself.
      val w = text.length * paint.textSize * when (paint.textAlign) { Paint.Align.LEFT -> 1; Paint.Align.RIGHT -> -1; else -> 0 }
      // ascent is negative, so y + (ascent + descent) / 2 is the middle of the glyph box above the
      // baseline.
      texts[text] = x + w / 2 + at.first to y + (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2 + at.second; super.drawText(text, x, y, paint)
    }
    override fun drawBitmap(b: Bitmap, l: Float, t: Float, paint: Paint?) { bitmaps += b to screen(RectF(l, t, l + b.width, t + b.height)); super.drawBitmap(b, l, t, paint) }
    override fun drawBitmap(b: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { bitmaps += b to screen(dst); super.drawBitmap(b, src, dst, paint) }
    override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) {
      (p.shader as? BitmapShader)?.let { shaded += ReflectionHelpers.getField<Bitmap>(it, "mBitmap") to screen(r) }; super.drawRoundRect(r, rx, ry, p)
    }
  }
  /**
   * Looks for the last bitmap-filled shape covering the point 85 dp below the top padding at
   * mid-width, and returns its first pixel. It returns null if no such shape has been drawn yet.
   */
  private fun coverCentre(v: NativeReaderView, d: Drawn) =
    d.shaded.lastOrNull { it.second.contains(v.width / 2f, v.contentPadding.top + 85 * v.density) }?.first?.getPixel(0, 0)

  @Test
  fun coverPageInPageAndScrollModes() {
    val v = mount("coverImageUrl" to url("/red"), "coverInfo" to info(), "chapter" to chapter(0, 12, "landOnCover" to true))
    assertTrue(v.pages[0].isCover)
    assertEquals(true, events("onPageChanged").last().getBoolean("isCover"))
    // The download is asynchronous, so the test polls until the cover card is filled red.
    waitFor("cover image") { coverCentre(v, Drawn(v)) == red }
    for (type in listOf("desc", "review")) tap(v, v.coverHitRects.first { it.type == type }.rect.run { centerX() to centerY() })
    assertEquals(listOf("desc", "review"), events("onCoverTap").map { it.getString("type") })
    // Going back from the cover, the first page, leaves the page where it is.
    command(v, 2)
    assertEquals(0, v.currentPageIndex)
    command(v, 1)
    assertEquals(false, events("onPageChanged").last().getBoolean("isCover"))

    set(v, "chapter" to chapter(0, 12, "landOnCover" to true), "pageMode" to "scroll")
    // In scroll mode the cover sits one view height above the chapter's first line, so landing on
    // it puts scrollY at −height.
    assertEquals(-v.height.toFloat(), v.scrollY)
    assertEquals(true, events("onPageChanged").last().getBoolean("isCover"))
    // The image already loaded in paged mode is drawn straight away after the switch, with no
    // wait.
    assertEquals(red, coverCentre(v, Drawn(v)))
    tap(v, v.coverHitRects.first { it.type == "desc" }.rect.run { centerX() to centerY() })
    assertEquals("desc", events("onCoverTap").last().getString("type"))
  }

  @Test
  fun scrollCoverStaysTheCoverInHorizontalMode() {
    val v = mount("pageMode" to "scroll", "coverInfo" to info(), "chapter" to chapter(0, 12, "landOnCover" to true))
    assertEquals(-v.height.toFloat(), v.scrollY)
    set(v, "pageMode" to "horizontal")
    // Switching from a scroll view showing the cover to horizontal must land on the cover page,
    // reported as current 1.
    events("onPageChanged").last().let { assertEquals(1 to true, it.getInt("current") to it.getBoolean("isCover")) }
  }

  @Test
  fun switchToScrollAfterLeavingTheCoverKeepsThePage() {
    val v = mount("coverInfo" to info(), "chapter" to chapter(0, 12, "landOnCover" to true))
    command(v, 1)
    val first = v.pages[1].lines.first()
    set(v, "pageMode" to "scroll")
    assertEquals(false, events("onPageChanged").last().getBoolean("isCover"))
    // After leaving the cover, the switch to scroll mode must scroll to the same line, matched by
    // paragraph and line index, that began the page in view.
    assertEquals(v.scrollLines.first { it.paragraphIndex == first.paragraphIndex && it.lineIndex == first.lineIndex }.yOffset, v.scrollY)
  }

  @Test
  fun curlPagesRedrawWhatArrivesLate() {
    val v = mount("pageMode" to "curl", "coverImageUrl" to url("/slow"), "commentCounts" to List(12) { 2 },
      "coverInfo" to info("hotComment" to mapOf("id" to 1, "content" to "好看", "userAvatar" to url("/slow2"))), "chapter" to chapter(0, 12, "landOnCover" to true))
    // Legacy describes each bitmap drawn into a bitmap, so the curl page's cached bitmap tells what it holds.
    val drawn = { Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.let { shadowOf(it).description } }
    assertTrue("placeholder" in drawn())
    slow.countDown()
    // Splitting into exactly two parts means "default_avator" occurs once.
    waitFor("cover and avatar") { drawn().let { "placeholder" !in it && it.split("default_avator").size == 2 } }
    command(v, 3, 1)
    // Every paragraph has 2 comments, so page index 1 must show the bubble icon once the cached
    // page is redrawn.
    assertTrue("icon_chapter_comment_bubble" in drawn())
    set(v, "commentsDisabled" to true)
    assertTrue("icon_chapter_comment_bubble" !in drawn())
  }

  @Test
  fun commentBubblesAndDiscussionBox() {
    val v = mount("chapter" to chapter(1, 12), "commentCounts" to listOf(0, 3), "authorCommentFlags" to listOf(false, true), "discussionCount" to 5)
    var d = Drawn(v)
    // At xxhdpi the density is 3, so the expected bitmap is 27 px wide.
    assertTrue(d.bitmaps.any { it.first.width == (9 * v.density).toInt() })
    // Tapping the "3" bubble reports paragraph 1 as a paragraph comment.
    tap(v, d.texts.getValue("3"))
    // Command 4 replaces the comment counts: only paragraph 11 now has a count (4), and paragraph
    // 1's "3" goes away.
    command(v, 4, List(12) { if (it == 11) 4 else 0 })
    command(v, 3, v.pages.size - 1)
    d = Drawn(v)
    // The last page shows the discussion box with the count from discussionCount.
    assertTrue("3" !in d.texts && "5条讨论 ›" in d.texts)
    for (mode in listOf("horizontal", "scroll")) {
      set(v, "pageMode" to mode)
      // Each mode adds a tap on paragraph 11's bubble and one on the discussion box. The
      // discussion box reports paragraph -1 with isChapterDiscussion true.
      Drawn(v).texts.let { tap(v, it.getValue("4")); tap(v, it.getValue("本章讨论")) }
    }
    assertEquals(listOf(1 to false, 11 to false, -1 to true, 11 to false, -1 to true),
      events("onCommentTap").map { it.getInt("paragraphIndex") to it.getBoolean("isChapterDiscussion") })
  }

  @Test
  fun authorNoteBoxAtChapterEnd() {
    val v = mount("chapter" to chapter(1, 3, "authorNote" to mapOf("paragraphs" to listOf("谢谢支持。", "明天见。"))),
      "authorName" to "作者甲", "authorAvatarUrl" to url("/blue"))
    // The title is -1, and the author-note lines that follow the text get the further negative
    // indices -2 to -4.
    assertEquals(listOf(-1, -2, -3, -4), v.pages.flatMap { p -> p.lines.map { it.paragraphIndex } }.filter { it < 0 }.distinct())
    waitFor("author avatar") { Drawn(v).bitmaps.any { it.first.getPixel(0, 0) == blue } }
    tap(v, Drawn(v).texts.getValue("作者甲"))
    set(v, "pageMode" to "scroll")
    tap(v, Drawn(v).texts.getValue("作者甲"))
    // Tapping the author's name answers in both paged and scroll modes.
    assertEquals(2, events("onAuthorNoteTap").size)
  }

  @Test
  fun coverCountsAndHeaderImage() {
    val v = mount("customBackgroundColor" to "#000000", "coverInfo" to info(), "chapter" to chapter(0, 3, "landOnCover" to true))
    // The header background spans the full width from the top, scaled to at least 34% of the height.
    val scale = maxOf(v.width / 36f, v.height * 0.34f / 24f)
    // For a 1080 × 1920 view the scale is max(30, 27.2) = 30 and the image is 720 tall. So y =
    // ((1920 − 720) / 2 + min(720, 652.8)) / 2 = 626.4.
    val y = ((v.height - 24 * scale) / 2 + minOf(24 * scale, v.height * 0.34f)) / 2
    assertTrue(Drawn(v).bitmaps.any { it.second.contains(5f, y) })
    // 8500 shows as "8500" with "字", and 123456 as "12.3" with "万字". The -1 case shows "-1" with
    // neither unit.
    for ((count, digits) in listOf(8500 to "8500", 123456 to "12.3", -1 to "-1")) {
      set(v, "coverInfo" to mapOf("wordCount" to count))
      val texts = Drawn(v).texts.keys
      assertTrue(digits in texts && ("万字" in texts) == (count >= 10000) && ("字" in texts) == (count in 1..9999))
    }
  }

  @Test
  fun disabledCommentsDrawNothingAndAnswerNoTap() {
    val v = mount("chapter" to chapter(1, 2), "commentCounts" to listOf(2))
    for (mode in listOf("horizontal", "scroll")) {
      set(v, "pageMode" to mode, "commentsDisabled" to false)
      val on = Drawn(v)
      // The count sits in the middle of its bubble.
      val bubble = on.bitmaps.first { it.first.width == (34 * v.density).toInt() }.second
      // The count's recorded centre must lie within 1 px of the bubble's centre.
      assertEquals(bubble.centerX(), on.texts.getValue("2").first, 1f)
      set(v, "commentsDisabled" to true)
      val off = Drawn(v)
      assertTrue("2" !in off.texts && "本章讨论" !in off.texts)
      // Taps land where the bubble and the box were drawn while comments were enabled, so a hidden
      // target that still took taps would be caught.
      tap(v, on.texts.getValue("2"))
      tap(v, on.texts.getValue("本章讨论"))
    }
    assertTrue(events("onCommentTap").isEmpty())
  }

  @Test
  fun newerImageUrlWinsOverSlowerOlderDownload() {
    val v = mount("coverImageUrl" to url("/slow"), "coverInfo" to info("hotComment" to mapOf("id" to 1, "content" to "好看", "userAvatar" to url("/slow2"))),
      "chapter" to chapter(0, 3, "landOnCover" to true))
    set(v, "coverImageUrl" to url("/blue"), "coverInfo" to mapOf("hotComment" to mapOf("id" to 1, "content" to "好看", "userAvatar" to url("/blue"))))
    val shown = { d: Drawn -> coverCentre(v, d) == blue && d.bitmaps.any { it.first.getPixel(0, 0) == blue } }
    waitFor("newer images") { shown(Drawn(v)) }
    // Lets both stale downloads finish, then waits 300 ms and idles so their results can be
    // posted. The blue images must still be shown.
    slow.countDown(); slowServed.await(); Thread.sleep(300); idle()
    assertTrue(shown(Drawn(v)))
  }

  @Test
  fun coverImageFillsItsCardCentred() {
    val v = mount("coverImageUrl" to url("/wide"), "coverInfo" to info(), "chapter" to chapter(0, 3, "landOnCover" to true))
    waitFor("cover image") { coverCentre(v, Drawn(v)) == red }
    val matrix = Matrix()
    val card = RectF()
    v.draw(object : Canvas() {
      // Captures the cover card's rect and the local matrix of the shader that fills it.
      override fun drawRoundRect(r: RectF, rx: Float, ry: Float, p: Paint) { (p.shader as? BitmapShader)?.let { it.getLocalMatrix(matrix); card.set(r) } }
    })
    // The 8x4 image is scaled evenly to cover the whole card, its overflow cropped equally on both sides.
    val image = RectF(0f, 0f, 8f, 4f).also { matrix.mapRect(it) }
    assertTrue("$image covers $card", image.contains(card))
    assertEquals(card.centerX(), image.centerX(), 1f)
    assertEquals(card.centerY(), image.centerY(), 1f)
  }
}
