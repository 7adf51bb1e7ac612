package com.landavio.drama.reader.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View

/**
 * The curl page turn over a view of viewWidth x viewHeight, drawn from bitmaps that the content
 * drawer fills (true: the page the curl starts from, false: the page beneath). Only the members
 * CurlMode and PageTurnController call are here, keeping the turn's direction and points; the
 * curl's motion and drawing are not written yet, so a turn never runs.
 */
class PageCurlAnimation(
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val marginWidth: Int,
    private val marginHeight: Int,
    private val view: View,
    private val callback: PageAnimation.Callback,
) : PageAnimation() {
    private var direction = Direction.NONE
    private var running = false
    private var cancelled = false
    private var startX = 0f
    private var startY = 0f
    private var touchX = 0f
    private var touchY = 0f
    private var contentDrawer: ((Bitmap, Boolean) -> Unit)? = null
    private var bitmap: Bitmap? = null

    fun setContentDrawer(drawer: (Bitmap, Boolean) -> Unit) { contentDrawer = drawer }
    fun getDirection(): Direction = direction
    fun setDirection(d: Direction) { direction = d }
    fun setStartPoint(x: Float, y: Float) { startX = x; startY = y; touchX = x; touchY = y }
    fun setTouchPoint(x: Float, y: Float) { touchX = x; touchY = y }
    fun isRunning(): Boolean = running
    fun isCancelled(): Boolean = cancelled
    /** The last page bitmap the turn drew from, shown while a requested chapter loads. */
    fun getBitmap(): Bitmap? = bitmap

    fun start() { cancelled = false }
    fun prepareTurn() { cancelled = false }
    fun startAnim() {}
    fun advance() {}
    fun onTouch(ev: MotionEvent) {}
    fun draw(canvas: Canvas) {}
}
