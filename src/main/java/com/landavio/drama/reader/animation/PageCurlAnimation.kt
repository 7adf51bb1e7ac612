package com.landavio.drama.reader.animation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

/**
 * The curl page turn over a view of viewWidth x viewHeight, drawn from two bitmaps that the
 * content drawer fills (true: the page the curl starts from, false: the page beneath, the one the
 * turn goes to). The page is folded along the perpendicular bisector of its corner and the point
 * the corner has been pulled to: the flat part of the turning page, the back of the curl (the
 * page's print seen through the paper, mirrored) and the page beneath are drawn, with shading
 * along the fold.
 *
 * A forward (NEXT) turn pulls the right-hand corner of the current page: the corner follows the
 * finger from where it went down. A backward (PRE) turn brings the previous page in from the
 * left: its folded edge follows the finger. Letting go finishes the turn when the finger ended
 * on the turn's side of where it went down and its last move went the turn's way; otherwise the
 * turn is cancelled and the page settles back. The settling runs on a Scroller that advance()
 * steps each frame; isRunning() stays true from start() or startAnim() until it ends.
 */
class PageCurlAnimation(
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val marginWidth: Int,
    private val marginHeight: Int,
    private val view: View,
    private val callback: PageAnimation.Callback,
) : PageAnimation() {
    // The page area: the view less the margins on each side.
    private val pageW = (viewWidth - 2 * marginWidth).coerceAtLeast(1)
    private val pageH = (viewHeight - 2 * marginHeight).coerceAtLeast(1)

    private var direction = Direction.NONE
    private var prepared = false
    private var running = false
    private var dragging = false
    private var cancelled = false
    private var startX = 0f
    private var startY = 0f
    private var touchX = 0f
    private var touchY = 0f
    private var lastDx = 0f

    // The corner being turned (page coordinates) and where it has been pulled to.
    private var cornerX = 0f
    private var cornerY = 0f
    private var pinY = true
    private val pulled = PointF()

    private val scroller = Scroller(view.context, DecelerateInterpolator())
    private var contentDrawer: ((Bitmap, Boolean) -> Unit)? = null
    private var curBitmap: Bitmap? = null
    private var nextBitmap: Bitmap? = null

    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val backPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 0x40 }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private val matrix = Matrix()

    fun setContentDrawer(drawer: (Bitmap, Boolean) -> Unit) { contentDrawer = drawer }
    fun getDirection(): Direction = direction
    fun setDirection(d: Direction) { direction = d }

    /** Where the turn starts (the finger's down point, or a corner for a tap turn). */
    fun setStartPoint(x: Float, y: Float) { startX = x; startY = y; touchX = x; touchY = y; lastDx = 0f }

    /** Moves the finger; the pulled corner follows from the start point. */
    fun setTouchPoint(x: Float, y: Float) {
        if (x != touchX) lastDx = x - touchX
        touchX = x; touchY = y
        val dx = x - startX
        val dy = if (pinY) 0f else y - startY
        if (direction == Direction.PRE) pull(-pageW + 2 * dx, cornerY) else pull(pageW + dx, cornerY + dy)
    }

    fun isRunning(): Boolean = running
    fun isCancelled(): Boolean = cancelled

    /** The page the last turn left on screen: the target page, or the start page if cancelled. */
    fun getBitmap(): Bitmap? = if (cancelled) curBitmap else nextBitmap

    /** A drag turn begins: the pages are drawn and the curl follows the finger until it is let go. */
    fun start() {
        if (!prepare()) return
        running = true
        dragging = true
    }

    /** Sets up a turn in the current direction from the start point, drawing both pages. */
    fun prepareTurn() { prepare() }

    /** Runs a whole turn by itself from the current point, as a tap or command turn does. */
    fun startAnim() {
        if (!prepared) return
        cancelled = false
        running = true
        settle()
    }

    /** Steps the settling turn one frame; when it ends the animation stops and reports it. */
    fun advance() {
        if (!running || dragging) return
        if (scroller.computeScrollOffset()) pulled.set(scroller.currX.toFloat(), scroller.currY.toFloat())
        if (scroller.isFinished) {
            running = false
            callback.onFinished()
        }
    }

    fun onTouch(ev: MotionEvent) {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch while a turn settles ends the settling at once; the next frame reports it.
                if (running && !dragging) scroller.abortAnimation()
                setStartPoint(ev.x, ev.y)
            }
            MotionEvent.ACTION_MOVE -> if (dragging) setTouchPoint(ev.x, ev.y)
            MotionEvent.ACTION_UP -> if (dragging) {
                setTouchPoint(ev.x, ev.y)
                val moved = touchX - startX
                cancelled = if (direction == Direction.PRE) moved <= 0f || lastDx < 0f else moved >= 0f || lastDx > 0f
                dragging = false
                settle()
            }
            MotionEvent.ACTION_CANCEL -> if (dragging) {
                cancelled = true
                dragging = false
                settle()
            }
        }
    }

    fun draw(canvas: Canvas) {
        val cur = curBitmap ?: return
        val next = nextBitmap ?: return
        // Going back, the turning page is the previous one and the current page lies beneath.
        val front = if (direction == Direction.PRE) next else cur
        val under = if (direction == Direction.PRE) cur else next
        canvas.save()
        canvas.translate(marginWidth.toFloat(), marginHeight.toFloat())
        val cx = cornerX; val cy = cornerY
        val mx = (cx + pulled.x) / 2f; val my = (cy + pulled.y) / 2f
        val len = Math.hypot((cx - mx).toDouble(), (cy - my).toDouble()).toFloat()
        if (len < 0.5f) {
            canvas.drawBitmap(front, 0f, 0f, bitmapPaint)
            canvas.restore()
            return
        }
        // Unit normal of the fold, pointing to the corner's side.
        val nx = (cx - mx) / len; val ny = (cy - my) / len
        val rect = listOf(PointF(0f, 0f), PointF(pageW.toFloat(), 0f), PointF(pageW.toFloat(), pageH.toFloat()), PointF(0f, pageH.toFloat()))
        val folded = clip(rect, mx, my, nx, ny)
        val flat = clip(rect, mx, my, -nx, -ny)
        val d = mx * nx + my * ny
        matrix.setValues(floatArrayOf(1 - 2 * nx * nx, -2 * nx * ny, 2 * nx * d, -2 * nx * ny, 1 - 2 * ny * ny, 2 * ny * d, 0f, 0f, 1f))

        // The page beneath shows where the page has been lifted, darker next to the fold.
        drawClipped(canvas, folded, under, null)
        val shadow = (len * 0.6f).coerceIn(1f, pageW / 4f)
        shadePaint.shader = LinearGradient(mx, my, mx + nx * shadow, my + ny * shadow, 0x66000000, 0, Shader.TileMode.CLAMP)
        if (folded.size >= 3) canvas.drawPath(toPath(folded), shadePaint)
        // The part of the turning page still lying flat.
        drawClipped(canvas, flat, front, null)
        // The back of the curl: the lifted part mirrored over the fold, paper with the print faint.
        val back = folded.map { p -> val k = 2 * ((p.x - mx) * nx + (p.y - my) * ny); PointF(p.x - k * nx, p.y - k * ny) }
        if (back.size >= 3) {
            // The paper's colour from the page margin, a shade darker on the back.
            val paper = front.getPixel(0, 0)
            fillPaint.color = Color.rgb(Color.red(paper) * 15 / 16, Color.green(paper) * 15 / 16, Color.blue(paper) * 15 / 16)
            val backPath = toPath(back)
            canvas.drawPath(backPath, fillPaint)
            drawClipped(canvas, back, front, matrix)
            val bend = (len * 0.35f).coerceIn(1f, pageW / 6f)
            shadePaint.shader = LinearGradient(mx, my, mx - nx * bend, my - ny * bend, 0x44000000, 0, Shader.TileMode.CLAMP)
            canvas.drawPath(backPath, shadePaint)
        }
        canvas.restore()
    }

    private fun drawClipped(canvas: Canvas, poly: List<PointF>, bmp: Bitmap, m: Matrix?) {
        if (poly.size < 3) return
        canvas.save()
        canvas.clipPath(toPath(poly))
        if (m != null) { canvas.concat(m); canvas.drawBitmap(bmp, 0f, 0f, backPaint) } else canvas.drawBitmap(bmp, 0f, 0f, bitmapPaint)
        canvas.restore()
    }

    private fun toPath(poly: List<PointF>): Path {
        path.reset()
        path.moveTo(poly[0].x, poly[0].y)
        for (i in 1 until poly.size) path.lineTo(poly[i].x, poly[i].y)
        path.close()
        return path
    }

    /** The part of a polygon on the normal's side of the line through (mx, my). */
    private fun clip(poly: List<PointF>, mx: Float, my: Float, nx: Float, ny: Float): List<PointF> {
        val out = ArrayList<PointF>()
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            val fa = (a.x - mx) * nx + (a.y - my) * ny
            val fb = (b.x - mx) * nx + (b.y - my) * ny
            if (fa >= 0f) out.add(a)
            if ((fa >= 0f) != (fb >= 0f)) { val t = fa / (fa - fb); out.add(PointF(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)) }
        }
        return out
    }

    /**
     * Places the pulled corner, kept on the page's height and within reach of the spine: the
     * page is one sheet held at its left edge, so the corner is never farther than a page width
     * from the spine's end at the corner's height.
     */
    private fun pull(x: Float, y: Float) {
        var px = x.coerceIn(-pageW.toFloat(), pageW.toFloat())
        var py = y.coerceIn(0f, pageH.toFloat())
        val dy = py - cornerY
        val r = Math.hypot(px.toDouble(), dy.toDouble()).toFloat()
        if (r > pageW) { px *= pageW / r; py = cornerY + dy * pageW / r }
        pulled.set(px, py)
    }

    /** Chooses the corner from the start point, draws both pages and lays the page flat. */
    private fun prepare(): Boolean {
        scroller.forceFinished(true)
        cancelled = false
        dragging = false
        prepared = direction != Direction.NONE && callback.hasNext() && callback.isReady()
        if (!prepared) return false
        val y = startY - marginHeight
        // From the top or bottom third the corner there is pulled and follows the finger up and
        // down; from the middle, and always going back, the page turns straight across.
        cornerX = pageW.toFloat()
        cornerY = if (y < pageH / 3f) 0f else pageH.toFloat()
        pinY = direction == Direction.PRE || (y >= pageH / 3f && y <= pageH * 2f / 3f)
        val cur = curBitmap ?: Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888).also { curBitmap = it }
        val next = nextBitmap ?: Bitmap.createBitmap(pageW, pageH, Bitmap.Config.ARGB_8888).also { nextBitmap = it }
        contentDrawer?.let { it(cur, true); it(next, false) }
        setTouchPoint(touchX, touchY)
        return true
    }

    /** Runs the corner to its end: turned over for a finished turn, flat again for a cancelled one. */
    private fun settle() {
        val turned = (direction == Direction.PRE) == cancelled
        val endX = if (turned) -pageW else pageW
        val fx = pulled.x.toInt(); val fy = pulled.y.toInt()
        val dist = Math.max(Math.abs(endX - fx), Math.abs(cornerY.toInt() - fy))
        scroller.startScroll(fx, fy, endX - fx, cornerY.toInt() - fy, 120 + 360 * dist / (2 * pageW))
    }
}
