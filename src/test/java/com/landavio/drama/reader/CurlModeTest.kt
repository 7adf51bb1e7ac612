package com.landavio.drama.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import java.io.File
import java.time.Duration

/** Keeps the texts and scaled bitmaps drawn on every canvas, those drawn into curl's page bitmaps too. */
@Implements(Canvas::class)
class TextsCanvas : ShadowLegacyCanvas() {
  @Implementation override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text; super.drawText(text, x, y, paint) }
  @Implementation override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) { bitmaps += bitmap; super.drawBitmap(bitmap, src, dst, paint) }
  companion object { val texts = mutableListOf<String>(); val bitmaps = mutableListOf<Bitmap>() }
}

/** pageMode "curl": turns drawn by PageCurlAnimation over CurlMode's page bitmaps. */
@RunWith(RobolectricTestRunner::class)
class CurlModeTest {
  private val host = ReactTestHost()
  private val name = "NativeReaderView"
  private val looper = shadowOf(Looper.getMainLooper())
  private val view = host.mount<NativeReaderView>(name, 9, "pageMode" to "curl", "chapter" to mapOf("title" to "第二章 夜行",
    "chapterIndex" to 1, "paragraphs" to (1..14).map { mapOf("text" to "第${it}段。夜色渐深，城里的灯一盏盏亮起来，他沿着河岸慢慢走着，想着白天发生的事情。") }))
    .also { looper.idle() }
  private val manager = host.manager<NativeReaderView>(name)
  private val w = view.width.toFloat()
  private val h = view.height.toFloat()
  private val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

  private fun touch(action: Int, x: Float, y: Float = h * 0.9f) =
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x * w, y, 0))
  /** Down at the first x, moves through the rest, lets go at the last (fractions of the width). */
  private fun drag(vararg xs: Float, release: Int = ACTION_UP) {
    touch(ACTION_DOWN, xs[0]); xs.drop(1).forEach { touch(ACTION_MOVE, it) }; touch(release, xs.last())
  }
  /** Frames as Android draws them: the parent draws the view, which runs computeScroll. */
  private fun frames() = repeat(40) { looper.idleFor(Duration.ofMillis(16)); (view.parent as View).draw(Canvas(bmp)) }
  private fun page() = (host.events("onPageChanged").last().data as ReadableMap).getInt("current")
  private fun command(id: Int, vararg args: Any?) = manager.dispatchCommand(view, id, JavaOnlyArray.of(*args))
  private fun count(event: String) = host.events(event).size
  /** The fold's shading as LEGACY records it: shaded paths a draw of the view lays across row y. */
  private fun shadingAcross(y: Float) = shadowOf(Canvas(bmp).also { view.draw(it) }).let { c ->
    (0 until c.pathPaintHistoryCount).count { i -> val r = RectF().also { shadowOf(c.getDrawnPath(i)).fillBounds(it) }
      c.getDrawnPathPaint(i).shader != null && r.top <= y && r.bottom >= y && r.left < w && r.right > 0 } }

  @Test
  fun dragCurlsThePageAndLettingGoTurnsIt() {
    frames()
    assertEquals(0, shadingAcross(h - 3))
    touch(ACTION_DOWN, 0.9f); touch(ACTION_MOVE, 0.6f); touch(ACTION_MOVE, 0.3f, h * 0.8f)
    // The fold's shading crosses the bottom margin; the page has not changed yet.
    assertTrue(shadingAcross(h - 3) > 0)
    assertEquals(1, page())
    touch(ACTION_UP, 0.3f, h * 0.8f)
    frames()
    assertEquals(2, page())
  }

  @Test
  fun tapsAndCommandsTurnWithTheCurl() {
    touch(ACTION_DOWN, 0.9f, h / 2); touch(ACTION_UP, 0.9f, h / 2)
    assertEquals(1, page())
    frames()
    assertEquals(2, page())
    command(1); frames()
    assertEquals(3, page())
    command(2); frames()
    assertEquals(2, page())
    touch(ACTION_DOWN, 0.1f, h / 2); touch(ACTION_UP, 0.1f, h / 2); frames()
    assertEquals(1, page())
  }

  @Test
  fun chapterEdgesRequestOnlyAnExistingNeighbour() {
    drag(0.2f, 0.5f, 0.8f); frames(); command(2); frames()
    val last = (host.events("onReady").last().data as ReadableMap).getInt("total")
    command(3, last - 1)
    drag(0.9f, 0.5f, 0.2f); frames(); command(1); frames()
    assertEquals(0, count("onPrevChapterReq") + count("onNextChapterReq") + count("onChapterEnd"))
    // Not stuck on the last page: a backward drag still turns.
    drag(0.2f, 0.5f, 0.8f); frames()
    assertEquals(last - 1, page())
    command(3, last - 1)
    host.setProps(name, view, "hasNextChapter" to true, "hasPrevChapter" to true)
    drag(0.9f, 0.5f, 0.2f); frames()
    assertEquals(listOf(1, 1), listOf(count("onChapterEnd"), count("onNextChapterReq")))
    command(3, 0); command(2)
    assertEquals(1, count("onPrevChapterReq"))
  }

  @Test
  fun releaseFinishesOnlyWhenTheFingerEndsTheTurnsWay() {
    val changes = count("onPageChanged")
    drag(0.9f, 0.3f, 0.5f); frames()              // last move went back
    drag(0.6f, 0.4f, 0.9f, 0.8f); frames()        // let go right of where it went down
    drag(0.9f, 0.3f, release = ACTION_CANCEL); frames()
    assertEquals(changes, count("onPageChanged"))
    command(3, 1)
    drag(0.1f, 0.7f, 0.5f); frames()              // backward, last move went back
    assertEquals(2, page())
    drag(0.1f, 0.7f); frames()
    assertEquals(1, page())
  }

  @Test @Config(shadows = [TextsCanvas::class])
  fun lastPageDrawsTheChapterDiscussionBox() {
    TextsCanvas.texts.clear()
    command(3, (host.events("onReady").last().data as ReadableMap).getInt("total") - 1)
    view.draw(Canvas(bmp))
    assertTrue("本章讨论" in TextsCanvas.texts)
  }

  @Test @Config(shadows = [TextsCanvas::class])
  fun authorAvatarReachesTheCachedPage() {
    val blue = 0xFF0000FF.toInt()
    val avatar = File.createTempFile("avatar", ".png").apply { deleteOnExit() }
    avatar.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(blue) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    host.setProps(name, view, "chapter" to mapOf("title" to "第三章", "chapterIndex" to 2, "paragraphs" to (1..3).map { mapOf("text" to "第${it}段。") },
      "authorNote" to mapOf("paragraphs" to listOf("感谢阅读。"))), "authorName" to "作者乙", "authorAvatarUrl" to avatar.toURI().toString())
    looper.idle()
    TextsCanvas.bitmaps.clear()
    // The first draw caches the page with the grey circle and starts the download; later draws must show the avatar.
    val end = System.currentTimeMillis() + 5000
    while (TextsCanvas.bitmaps.none { it.getPixel(0, 0) == blue }) {
      assertTrue("avatar never drawn", System.currentTimeMillis() < end); view.draw(Canvas(bmp)); Thread.sleep(20); looper.idle()
    }
  }

  @Test
  fun themeChangeRecoloursCachedPages() {
    frames()
    host.setProps(name, view, "theme" to "night")
    // LEGACY strokes a page's paper rect; its corner pixel, copied by drawBitmap, is the page's colour.
    view.draw(Canvas(bmp))
    assertEquals((view.background as ColorDrawable).color, bmp.getPixel(0, 0))
  }
}
