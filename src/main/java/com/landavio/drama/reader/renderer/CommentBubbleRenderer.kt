/*
 * Draws comment-count bubbles beside the last line of each commented paragraph, a chapter
 * discussion box after the last line of text, and a rounded box with the author's name and avatar
 * around author-note lines. It supports both a paged layout and a continuous-scroll layout, and
 * reads every input from RendererHost on each call. Drawing and tap hit-testing both place bubbles
 * through computeBubbleRect, so a tap region follows the same geometry as the drawn bubble,
 * widened by a tolerance. Drawable bitmaps are loaded lazily and cached until recycle(). The
 * avatar downloads on a background thread, which calls postInvalidate once it arrives. Page-mode
 * methods take canvas offsets, while scroll-mode ones work in content coordinates and convert to
 * the screen with contentPaddingTop - scrollY.
 */
package com.landavio.drama.reader.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import kotlin.math.min
import app.reader.model.Page
import app.reader.model.PageLine

/**
 * Renders comment indicator bubbles next to paragraphs with comments.
 * Handles coordinate calculation, bitmap caching, and hit detection.
 *
 * Gets everything it needs through [RendererHost] — no direct View deps.
 */
class CommentBubbleRenderer(
    private val context: Context,
    private val host: RendererHost,
) {
    /**
     * Every property is read again on each call. Drawing overwrites color, textSize and textAlign
     * on discussionTitlePaint, discussionCountPaint and bubbleTextPaint, so those settings do not
     * survive a draw.
     */
    interface RendererHost {
        /**
         * Indexed by paragraph index; an index past the end counts as zero through getOrNull, and
         * an empty array turns off bubbles and the scroll-mode hit test.
         */
        val commentCounts: IntArray
        val commentsDisabled: Boolean
        val density: Float
        val textPaint: TextPaint
        val bubbleTextPaint: TextPaint
        val discussionTitlePaint: TextPaint
        val discussionCountPaint: TextPaint
        val indicatorColor: Int
        val pages: List<Page>
        val currentPageIndex: Int
        val contentPaddingLeft: Int
        val contentPaddingRight: Int
        val contentPaddingTop: Int
        val contentPaddingBottom: Int
        val viewWidth: Int
        val viewHeight: Int
        val discussionCount: Int
        val scrollY: Float
        val scrollLines: List<PageLine>
        val authorNoteParagraphs: List<String>
        val authorName: String
        val authorAvatarUrl: String
        val currentChapterBottomY: Float

        fun hasAuthorAt(paraIdx: Int): Boolean
        fun postInvalidate()
    }

    /**
     * Each bitmap is cached after its first successful load at the size asked for then; later size
     * arguments are ignored until recycle() clears it.
     */
    private var bubbleBitmap: Bitmap? = null
    private var authorBitmap: Bitmap? = null

    /**
     * Volatile because the download thread writes these while the drawing thread reads them.
     */
    @Volatile private var avatarBitmap: Bitmap? = null
    @Volatile private var avatarUrl: String? = null
    @Volatile private var cachedTitle: String? = null

    fun getFooterBounds(): RectF? = null
    fun getHeaderBounds(): RectF? = null

    // ---- Public API ----

    fun recycle() {
        // After recycle() the getters reload the drawables on the next draw. Clearing avatarUrl
        // makes the next authorAvatar call start a fresh download.
        bubbleBitmap?.recycle(); bubbleBitmap = null
        authorBitmap?.recycle(); authorBitmap = null
        avatarBitmap?.recycle(); avatarBitmap = null
        avatarUrl = null; cachedTitle = null
    }

    /**
     * Per-page header hook; draws nothing.
     */
    fun drawPageHeader(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
    }

    /**
     * Per-page footer and comment-mark hooks, beside the header hook; they draw nothing.
     */
    fun drawPageFooter(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
    }

    fun drawCommentHighlights(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
    }

    fun drawCommentMarkers(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
    }

    /**
     * Page mode: bounds of the "本章讨论" box on the last page of a chapter, or null.
     */
    fun getPageDiscussionRect(): RectF? {
        // coerceIn keeps the page lookup in range. The box exists only when the current index is
        // the last page and that page is not an ad, for example index 4 of 5 pages.
        if (host.pages.isEmpty() || host.commentsDisabled) return null
        val page = host.pages[host.currentPageIndex.coerceIn(0, host.pages.size - 1)]
        if (host.currentPageIndex == host.pages.size - 1 && !page.isAd) {
            val density = host.density
            val left = host.contentPaddingLeft.toFloat()
            val right = host.viewWidth.toFloat() - host.contentPaddingRight
            val top = contentBottom(page)
            // The box is 52dp tall, so 156px at density 3, and spans the content width between the
            // paddings.
            return RectF(left, top, right, density * 52f + top)
        }
        return null
    }

    /**
     * Draw the "本章讨论" discussion box at the bottom of the last page of a chapter.
     */
    fun drawEndDiscussionBox(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        // Only draw on the last page of the chapter
        if (host.currentPageIndex != host.pages.size - 1 || page.isAd || host.commentsDisabled) {
            // The check uses host.currentPageIndex, not the page passed in. The box is placed from
            // the paddings and contentBottom, the same way as getPageDiscussionRect, rather than
            // from offsetX/offsetY.
            return
        }

        val density = host.density
        val x = host.contentPaddingLeft.toFloat()
        val right = host.viewWidth.toFloat() - host.contentPaddingRight

        val discussionH = 52f * density

        val bottomY = contentBottom(page)

        // Semi-transparent background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x0A000000
            style = Paint.Style.FILL
        }
        val r = 10f * density
        canvas.drawRoundRect(x, bottomY, right, bottomY + discussionH, r, r, bgPaint)

        // "本章讨论" title 
        val tp = host.discussionTitlePaint
        val cp = host.discussionCountPaint
        // All three paint settings are set on every draw because these paints are shared with the
        // host.
        tp.color = host.indicatorColor; tp.textSize = 16f * density; tp.textAlign = Paint.Align.LEFT
        cp.color = host.indicatorColor; cp.textSize = 14f * density; cp.textAlign = Paint.Align.RIGHT

        // When discussionCount is 3 the label shows that count; when it is 0 or negative a fixed
        // prompt is shown instead.
        val label = if (host.discussionCount > 0) "${host.discussionCount}条讨论 ›" else "来发表第一条讨论 ›"
        val cy = bottomY + discussionH / 2
        val titleLeft = x + 16f * density
        // Adding textSize / 3 to the box centre gives a baseline that roughly centres the text; at
        // 16dp and density 2 that is 32px, so the baseline sits 10.7px below the centre.
        canvas.drawText("本章讨论", titleLeft,
            cy + tp.textSize / 3f, tp)
        canvas.drawText(label, right - 16f * density,
            cy + cp.textSize / 3f, cp)
    }

    /**
     * The author-note box around a page's author-note lines (paragraph index -2 for the "作者的话"
     * header, -3 and below for its paragraphs), drawn under the text. The header row also shows
     * the author's avatar and name at its right end.
     */
    fun drawAuthorNote(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        drawAuthorNoteBox(canvas, page.lines, offsetX, offsetY)
    }

    /** Page mode: screen bounds of the author-note box on the current page, or null. */
    fun getPageAuthorNoteRect(): RectF? {
        // An out-of-range index gives null here, where getPageDiscussionRect clamps it. The
        // content padding serves as the offset, so the box comes out in view coordinates.
        val page = host.pages.getOrNull(host.currentPageIndex) ?: return null
        return authorNoteBox(page.lines, host.contentPaddingLeft.toFloat(), host.contentPaddingTop.toFloat())
    }

    /** Scroll mode: the current chapter's author-note box, drawn in content coordinates. */
    fun drawScrollAuthorNote(canvas: Canvas, offsetX: Float) {
        // chapterOffset 0 selects the current chapter's lines, which are already in content
        // coordinates, so no vertical offset is added.
        drawAuthorNoteBox(canvas, host.scrollLines.filter { it.chapterOffset == 0 }, offsetX, 0f)
    }

    /** Scroll mode: screen bounds of the current chapter's author-note box, or null. */
    fun getScrollAuthorNoteRect(): RectF? = authorNoteBox(host.scrollLines.filter { it.chapterOffset == 0 },
        host.contentPaddingLeft.toFloat(), host.contentPaddingTop - host.scrollY)

    /**
     * Lines with paragraph index -2 or lower belong to the note. The box runs from the first such
     * line's top to the last one's bottom, which assumes the lines are in order. It also reaches
     * 12dp past the content width on every side. Example: density 2, viewWidth 1080, both side
     * paddings 40 and offsetX 40 give right = 1040, so the box spans x 16 to 1064.
     */
    private fun authorNoteBox(lines: List<PageLine>, offsetX: Float, offsetY: Float): RectF? {
        val note = lines.filter { it.paragraphIndex <= -2 }
        if (note.isEmpty()) return null
        val pad = 12f * host.density
        val last = note.last()
        // yOffset is the line's top, and the layout's bottom minus top is that line's height.
        val bottom = last.yOffset + (last.layout.getLineBottom(last.lineIndex) - last.layout.getLineTop(last.lineIndex))
        val right = offsetX + host.viewWidth - host.contentPaddingLeft - host.contentPaddingRight
        return RectF(offsetX - pad, note.first().yOffset + offsetY - pad, right + pad, bottom + offsetY + pad)
    }

    private fun drawAuthorNoteBox(canvas: Canvas, lines: List<PageLine>, offsetX: Float, offsetY: Float) {
        val box = authorNoteBox(lines, offsetX, offsetY) ?: return
        val density = host.density
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x0A000000; style = Paint.Style.FILL }
        canvas.drawRoundRect(box, 10f * density, 10f * density, bgPaint)
        // When the page holds note paragraphs but not the -2 header line, the box is drawn without
        // the name and avatar.
        val header = lines.firstOrNull { it.paragraphIndex == -2 } ?: return
        // Avatar and name sit at the right end of the header row, centred on its line.
        val cy = header.yOffset + offsetY + (header.layout.getLineBottom(header.lineIndex) - header.layout.getLineTop(header.lineIndex)) / 2f
        val paint = host.bubbleTextPaint
        paint.color = 0xFF666666.toInt(); paint.textSize = 12f * density; paint.textAlign = Paint.Align.RIGHT
        val nameRight = box.right - 12f * density
        val name = host.authorName
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down
        // until the glyphs are centred on cy.
        if (name.isNotEmpty()) canvas.drawText(name, nameRight, cy - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
        // A blank URL draws neither an avatar nor the grey placeholder.
        if (host.authorAvatarUrl.isBlank()) return
        val size = 20f * density
        // The avatar sits 6dp left of the measured name, or flush with nameRight when there is no
        // name.
        val aRight = nameRight - (if (name.isNotEmpty()) paint.measureText(name) + 6f * density else 0f)
        val dst = RectF(aRight - size, cy - size / 2f, aRight, cy + size / 2f)
        val avatar = authorAvatar()
        // save/restore confines the circular clip to the avatar, so later drawing on this canvas
        // is not clipped.
        canvas.save()
        canvas.clipPath(Path().apply { addCircle(dst.centerX(), dst.centerY(), size / 2f, Path.Direction.CW) })
        // While the download is pending or after it fails, a grey disc stands in for the avatar.
        if (avatar != null) canvas.drawBitmap(avatar, null, dst, null)
        else canvas.drawRect(dst, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D9D9.toInt() })
        canvas.restore()
    }

    /**
     * The author's avatar from authorAvatarUrl, kept in avatarBitmap for the URL in avatarUrl. A
     * new URL starts a download on a daemon thread; only the result for the URL still wanted is
     * kept, and the view is redrawn with it.
     */
    private fun authorAvatar(): Bitmap? {
        val url = host.authorAvatarUrl
        // The thread captures the local url and keeps its result only if avatarUrl still matches,
        // so a finished download for a replaced URL is dropped. A failed download leaves avatarUrl
        // set, so it is not retried until the URL changes or recycle() runs.
        if (url != avatarUrl) {
            avatarUrl = url; avatarBitmap = null
            Thread {
                val bmp = try { java.net.URL(url).openStream().use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
                if (bmp != null && url == avatarUrl) { avatarBitmap = bmp; host.postInvalidate() }
            }.also { it.isDaemon = true }.start()
        }
        // Returns null instead of a bitmap that recycle() has already recycled.
        return avatarBitmap?.takeIf { !it.isRecycled }
    }

    /**
     * Per-page overlay: comment bubbles.
     * Call per page draw, with offsetX/offsetY from the canvas translation.
     */
    fun drawPageComments(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        if (host.commentCounts.isEmpty() || host.commentsDisabled) return
        val contentRight = host.viewWidth.toFloat() - host.contentPaddingRight

        // Keeps, for each non-negative paragraph, the line that is its layout's last line. If a
        // paragraph index shows up more than once, the lowest line wins. LinkedHashMap keeps page
        // order, which also fixes the order that findCommentAt tests bubbles in.
        val paraLastLine = LinkedHashMap<Int, PageLine>()
        for (pl in page.lines) {
            if (pl.paragraphIndex < 0) continue
            if (pl.lineIndex != pl.layout.lineCount - 1) continue
            val existing = paraLastLine[pl.paragraphIndex]
            if (existing == null || pl.yOffset > existing.yOffset) {
                paraLastLine[pl.paragraphIndex] = pl
            }
        }

        for ((pIdx, pl) in paraLastLine) {
            val count = host.commentCounts.getOrNull(pIdx) ?: 0
            if (count <= 0) continue

            // getPrimaryHorizontal at the line's end offset gives the x where that line's text
            // stops, and the bubble goes just after it.
            val lastLineEnd = pl.layout.getLineEnd(pl.lineIndex)
            val lastCharX = pl.layout.getPrimaryHorizontal(lastLineEnd) + offsetX
            // The line's top yOffset plus the layout's baseline-to-top distance gives the baseline
            // in canvas coordinates.
            val baseline = pl.yOffset +
                pl.layout.getLineBaseline(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex) +
                offsetY

            val hasAuthor = host.hasAuthorAt(pIdx)
            val bubbleRect = computeBubbleRect(
                lastCharX, baseline, count, hasAuthor, contentRight
            ) ?: continue
            drawCommentBubble(canvas, bubbleRect, count, hasAuthor)
        }
    }

    /**
     * Scroll mode overlay hook; draws nothing.
     */
    fun drawOverlay(canvas: Canvas) {
    }

    /**
     * Draw the "本章讨论" discussion box below the content in scroll mode.
     */
    fun drawScrollDiscussionBox(canvas: Canvas) {
        val density = host.density
        val x = host.contentPaddingLeft.toFloat()
        val right = host.viewWidth.toFloat() - host.contentPaddingRight
        val h = 52f * density

        // The function returns -1 when no chapter end is near the viewport, and the box is then
        // skipped.
        val bottomY = findScrollCommentTop()
        if (bottomY < 0f || host.commentsDisabled) return

        // The box sits 24dp below the chapter's last line, in content coordinates without the top
        // padding, which is added again in getScrollDiscussionRect.
        val top = bottomY + 24f * density

        // Semi-transparent background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x0A000000 // 4% black
            style = Paint.Style.FILL
        }
        val r = 10f * density
        canvas.drawRoundRect(x, top, right, top + h, r, r, bgPaint)

        // "本章讨论" title 
        val tp = host.discussionTitlePaint
        val cp = host.discussionCountPaint
        tp.color = host.indicatorColor; tp.textSize = 16f * density; tp.textAlign = Paint.Align.LEFT
        cp.color = host.indicatorColor; cp.textSize = 14f * density; cp.textAlign = Paint.Align.RIGHT

        val label = if (host.discussionCount > 0) "${host.discussionCount}条讨论 ›" else "来发表第一条讨论 ›"
        val cy = top + h / 2
        val titleLeft = x + 16f * density
        canvas.drawText("本章讨论", titleLeft,
            cy + tp.textSize / 3f, tp)
        canvas.drawText(label, right - 16f * density,
            cy + cp.textSize / 3f, cp)
    }

    /**
     * Scroll mode: draws comment bubbles for the visible lines.
     * Line positions are in content coordinates.
     */
    fun drawScrollComments(canvas: Canvas, visible: List<PageLine>, offsetX: Float) {
        if (host.commentCounts.isEmpty() || host.commentsDisabled) return
        val contentRight = host.viewWidth.toFloat() - host.contentPaddingRight

        val paraLastLine = LinkedHashMap<Int, PageLine>()
        // The counts are the current chapter's, so neighbour chapters' lines get no bubble.
        for (pl in visible.filter { it.chapterOffset == 0 }) {
            if (pl.paragraphIndex < 0) continue
            if (pl.lineIndex != pl.layout.lineCount - 1) continue
            val existing = paraLastLine[pl.paragraphIndex]
            if (existing == null || pl.yOffset > existing.yOffset) {
                paraLastLine[pl.paragraphIndex] = pl
            }
        }

        for ((pIdx, pl) in paraLastLine) {
            val count = host.commentCounts.getOrNull(pIdx) ?: 0
            if (count <= 0) continue

            val lastLineEnd = pl.layout.getLineEnd(pl.lineIndex)
            val lastCharX = offsetX + pl.layout.getPrimaryHorizontal(lastLineEnd)
            // The baseline is measured from the line's top, then added to yOffset in content
            // coordinates with no vertical offset.
            val lineBaseline = pl.layout.getLineBaseline(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex)

            val bubbleRect = computeBubbleRect(
                lastCharX, pl.yOffset + lineBaseline, count, host.hasAuthorAt(pIdx), contentRight
            ) ?: continue
            drawCommentBubble(canvas, bubbleRect, count, host.hasAuthorAt(pIdx))
        }
    }

    // ---- Internal drawing ----

    /** Compute bounding rect of a comment bubble at the given position. */
    private fun computeBubbleRect(lastCharX: Float, baseline: Float, count: Int, hasAuthor: Boolean, contentRight: Float): RectF? {
        // Example at density 2: the bubble is 68×48 with an 8px gap. With contentRight 1040 the
        // largest cx is 1040 - 4 - 68 = 968. A line ending at x 500 gets cx 508, while one ending
        // at 1000 is held at 968 so the bubble stays inside. coerceAtLeast(0) keeps the limit from
        // going negative in a very narrow view.
        if (count <= 0) return null
        val bmpW = 34f * host.density; val bmpH = 24f * host.density
        val gap = 4f * host.density
        var cx = lastCharX + gap
        cx = min(cx, (contentRight - host.density * 2f - bmpW).coerceAtLeast(0f))
        val fm = host.textPaint.fontMetrics
        // baseline + (ascent + descent) / 2 is the vertical middle of the body text, and
        // subtracting half the bubble height centres the bubble on it.
        val cy = baseline + (fm.ascent + fm.descent) / 2f - bmpH / 2f
        return RectF(cx, cy, cx + bmpW, cy + bmpH)
    }

    /** Draw a single comment bubble with count + optional author icon. */
    private fun drawCommentBubble(canvas: Canvas, rect: RectF, count: Int, hasAuthor: Boolean) {
        val density = host.density
        // The 34×24dp size matches computeBubbleRect, so the bitmap is drawn unscaled at the
        // rect's top-left.
        val bubble = getBubbleBitmap(34f, 24f)
        if (bubble != null) {
            canvas.drawBitmap(bubble, rect.left, rect.top, null)
        }

        val author = if (hasAuthor) getAuthorBitmap(9f, 6f) else null
        val paint = host.bubbleTextPaint
        paint.color = 0xFF666666.toInt()
        paint.textSize = 12f * density

        val fm = paint.fontMetrics
        // The count is centred vertically in the bubble, then raised by 1dp.
        val textY = rect.centerY() - (fm.ascent + fm.descent) / 2f - 1f * density
        val countText = count.toString()
        val textW = paint.measureText(countText)

        if (author != null) {
            // The count and the 9×6dp author icon, 3dp apart, are centred as one group inside the
            // bubble.
            val totalW = textW + author.width + 3f * density
            val totalLeft = rect.centerX() - totalW / 2f

            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(countText, totalLeft, textY, paint)

            paint.textAlign = Paint.Align.CENTER
            canvas.drawBitmap(
                author,
                totalLeft + textW + 3f * density,
                rect.centerY() - author.height / 2f,
                null
            )
        } else {
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(countText, rect.centerX(), textY, paint)
        }
    }

    /** Top Y of the discussion box below the page's last line (includes top padding). */
    private fun contentBottom(page: Page): Float {
        // Example: top padding 40, last line at yOffset 1500 and 60px tall, density 2 gives 40 +
        // 1560 + 48 = 1648. An empty page gives padding + 12dp.
        val density = host.density
        var bottom = host.contentPaddingTop.toFloat()
        if (page.lines.isEmpty()) {
            bottom += 12f * density
        } else {
            val last = page.lines.lastOrNull()
            if (last != null) {
                bottom += last.yOffset + (last.layout.getLineBottom(last.lineIndex) - last.layout.getLineTop(last.lineIndex))
            }
            bottom += 24f * density
        }
        return bottom
    }

    // ---- Bitmap helpers ----

    private fun loadScaledBitmap(name: String, targetWdp: Float, targetHdp: Float): Bitmap? {
        val resources = context.resources
        // The drawable is looked up by name; id 0 means it is absent, the result is null, and no
        // bitmap is drawn.
        val resId = resources.getIdentifier(name, "drawable", context.packageName)
        if (resId == 0) return null
        val raw = BitmapFactory.decodeResource(resources, resId) ?: return null
        val targetW = (targetWdp * host.density).toInt().coerceAtLeast(1)
        val targetH = (targetHdp * host.density).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(raw, targetW, targetH, true)
        // createScaledBitmap may return the same instance when the size already matches, so raw is
        // recycled only when a new bitmap was made.
        if (scaled !== raw) raw.recycle()
        return scaled
    }

    /**
     * Scroll mode: the largest line-group bottom (content coords) lying within about one
     * screen height of the viewport, or -1 if there is none.
     */
    private fun findScrollCommentTop(): Float {
        // Example: scrollY 2000, viewHeight 1000 and both vertical paddings 40 give viewTop 1960
        // and viewBottom 2920. The accepted window is widened by a view height each way, to 960
        // through 3920. Chapter bottoms of 3500 and 9000 then yield 3500.
        val cpTop = host.contentPaddingTop.toFloat()
        val viewTop = host.scrollY - cpTop
        val viewBottom = host.scrollY + (host.viewHeight - cpTop - host.contentPaddingBottom)
        val bottomByChapter = HashMap<Int, Float>()
        // Records each chapter's lowest line bottom, keyed by chapterOffset.
        for (pl in host.scrollLines) {
            val bottom = pl.yOffset + (pl.layout.getLineBottom(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex))
            val existing = bottomByChapter[pl.chapterOffset]
            if (existing == null || bottom > existing) {
                bottomByChapter[pl.chapterOffset] = bottom
            }
        }
        var best = -1f
        for ((_, y) in bottomByChapter) {
            // When several chapter ends fall in the window, the one furthest down wins.
            if (y >= viewTop - host.viewHeight && y <= viewBottom + host.viewHeight && y > best) {
                best = y
            }
        }
        return best
    }

    /** Get the cached author icon bitmap. */
    fun getAuthorBitmap(targetWdp: Float, targetHdp: Float): Bitmap? {
        authorBitmap?.let { return it }
        val bmp = loadScaledBitmap("icon_author_chapter_comment", targetWdp, targetHdp)
        if (bmp != null) authorBitmap = bmp
        return bmp
    }

    fun getBubbleBitmap(targetWdp: Float, targetHdp: Float): Bitmap? {
        bubbleBitmap?.let { return it }
        val bmp = loadScaledBitmap("icon_chapter_comment_bubble", targetWdp, targetHdp)
        if (bmp != null) bubbleBitmap = bmp
        return bmp
    }

    // ---- Hit detection ----

    /** Find which paragraph's comment bubble was tapped, in page mode.
     *  Returns: paragraph index, or -1 for none. */
    fun findCommentAt(x: Float, y: Float): Int {
        // Repeats drawPageComments' geometry with the content padding as the offsets. Each bubble
        // rect is widened by 8dp of tolerance per side, and the first match in page order is
        // returned.
        if (host.pages.isEmpty() || host.commentsDisabled) return -1
        val page = host.pages.getOrNull(host.currentPageIndex.coerceIn(0, host.pages.size - 1)) ?: return -1
        val left = host.contentPaddingLeft.toFloat()
        val top = host.contentPaddingTop.toFloat()
        val right = host.viewWidth.toFloat() - host.contentPaddingRight
        val tolerance = 8f * host.density

        val paraLastLine = LinkedHashMap<Int, PageLine>()
        for (pl in page.lines) {
            if (pl.paragraphIndex < 0) continue
            if (pl.lineIndex != pl.layout.lineCount - 1) continue
            val existing = paraLastLine[pl.paragraphIndex]
            if (existing == null || pl.yOffset > existing.yOffset) {
                paraLastLine[pl.paragraphIndex] = pl
            }
        }

        for ((pIdx, pl) in paraLastLine) {
            val count = host.commentCounts.getOrNull(pIdx) ?: 0
            if (count <= 0) continue
            val lastLineEnd = pl.layout.getLineEnd(pl.lineIndex)
            val lastCharX = pl.layout.getPrimaryHorizontal(lastLineEnd) + left
            val baseline = pl.yOffset +
                pl.layout.getLineBaseline(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex) +
                top

            val r = computeBubbleRect(lastCharX, baseline, count, host.hasAuthorAt(pIdx), right) ?: continue
            if (x >= r.left - tolerance && x <= r.right + tolerance &&
                y >= r.top - tolerance && y <= r.bottom + tolerance
            ) return pIdx
        }
        return -1
    }

    /** Find comment bubble at screen coordinates in scroll mode.
     *  Returns paragraph index, or -1 for none. */
    fun findScrollCommentAt(x: Float, y: Float): Int {
        // Only current-chapter lines within 1.5 text sizes of the viewport are considered. The
        // break assumes scrollLines is in ascending yOffset order.
        if (host.commentCounts.isEmpty() || host.commentsDisabled) return -1
        val left = host.contentPaddingLeft.toFloat()
        val top = host.contentPaddingTop.toFloat()
        val right = host.viewWidth.toFloat() - host.contentPaddingRight
        val tolerance = 8f * host.density

        val viewTop = host.scrollY - top
        val viewBottom = host.scrollY + (host.viewHeight - top - host.contentPaddingBottom)
        // With a 48px text size, epsilon is 72px.
        val epsilon = host.textPaint.textSize * 1.5f

        val paraLastLine = LinkedHashMap<Int, PageLine>()
        for (pl in host.scrollLines.filter { it.chapterOffset == 0 }) {
            val lineBottom = pl.yOffset + (pl.layout.getLineBottom(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex))
            if (lineBottom < viewTop - epsilon) continue
            if (pl.yOffset > viewBottom + epsilon) break
            if (pl.paragraphIndex < 0) continue
            if (pl.lineIndex != pl.layout.lineCount - 1) continue
            val existing = paraLastLine[pl.paragraphIndex]
            if (existing == null || pl.yOffset > existing.yOffset) {
                paraLastLine[pl.paragraphIndex] = pl
            }
        }

        for ((pIdx, pl) in paraLastLine) {
            val count = host.commentCounts.getOrNull(pIdx) ?: 0
            if (count <= 0) continue
            val lastLineEnd = pl.layout.getLineEnd(pl.lineIndex)
            val lastCharX = pl.layout.getPrimaryHorizontal(lastLineEnd) + left
            val baseline = pl.yOffset +
                pl.layout.getLineBaseline(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex)

            val r = computeBubbleRect(lastCharX, baseline, count, host.hasAuthorAt(pIdx), right) ?: continue
            // Bubble rects are in content coordinates. x stays as it is because the content does
            // not scroll sideways, while y is moved to the screen by adding the top padding and
            // subtracting scrollY.
            val screenTop = r.top + top - host.scrollY
            val screenBottom = r.bottom + top - host.scrollY
            if (x >= r.left - tolerance && x <= r.right + tolerance &&
                y >= screenTop - tolerance && y <= screenBottom + tolerance
            ) return pIdx
        }
        return -1
    }

    // ---- Discussion box bounds ----

    /** Scroll mode: screen bounds of the discussion box, or null when it is off screen. */
    fun getScrollDiscussionRect(): RectF? {
        val density = host.density
        val h = 52f * density
        val bottomY = findScrollCommentTop()
        if (bottomY < 0f || host.commentsDisabled) return null
        // This is the same top as drawScrollDiscussionBox, moved to screen coordinates by adding
        // the top padding and subtracting scrollY.
        val top = bottomY + 24f * density + host.contentPaddingTop - host.scrollY
        val bottom = top + h
        // Returns null when the box lies entirely above or below the view.
        if (bottom < 0 || top > host.viewHeight) return null
        val left = host.contentPaddingLeft.toFloat()
        val right = host.viewWidth.toFloat() - host.contentPaddingRight
        return RectF(left, top, right, bottom)
    }
}
