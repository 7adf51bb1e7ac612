/*
 * Paints one page of laid-out text and its decorations onto a Canvas, reading fonts, paints,
 * highlights and selection state from the host view on every call. drawPageBody layers the author
 * note, highlight fills or underlines, selection shading and then the glyphs, and drawPageOverlay
 * adds the selection handles in a later pass. Each step places a PageLine on the page by adding
 * its yOffset to the caller's offsetY and the caller's offsetX to x positions taken from the
 * line's Layout. The host's paints are shared and changed here (text sizes, underline colour and
 * path effect), so each method sets what it needs before it draws.
 */
package com.landavio.drama.reader.renderer

import android.graphics.Canvas
import android.graphics.Paint
import com.landavio.drama.reader.NativeReaderView
import com.landavio.drama.reader.controller.SelectionPoint
import kotlin.math.max
import kotlin.math.min
import app.reader.model.Page
import app.reader.model.PageLine

class PageRenderer(private val host: NativeReaderView) {
    fun drawBackground(canvas: Canvas) {
        // Intentionally draws nothing.
    }

    /**
     * Draws each line's slice of its layout text, from getLineStart to getLineEnd, at offsetX. The
     * y value is a baseline rather than a top, because drawText takes a baseline: it is yOffset
     * plus the baseline's distance below the line top. With fontSizePx 20, the title paint draws
     * at 26.
     */
    fun drawPageText(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        host.textPaint.textSize = host.fontSizePx
        host.titlePaint.textSize = host.fontSizePx * 1.3f
        for (pageLine in page.lines) {
            val lineOffset = pageLine.layout.getLineBaseline(pageLine.lineIndex) -
                pageLine.layout.getLineTop(pageLine.lineIndex)
            val drawY = pageLine.yOffset + offsetY + lineOffset
            canvas.drawText(
                pageLine.layout.text,
                pageLine.layout.getLineStart(pageLine.lineIndex),
                pageLine.layout.getLineEnd(pageLine.lineIndex),
                offsetX,
                drawY,
                if (pageLine.isTitle) host.titlePaint else host.textPaint
            )
        }
    }

    /**
     * A page's body: the author-note box, highlights and selection shading first, so the glyphs
     * paint over them.
     */
    fun drawPageBody(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        host.commentRenderer.drawAuthorNote(canvas, page, offsetX, offsetY)
        drawHighlights(canvas, page, offsetX, offsetY)
        drawSelectionBackground(canvas, page, offsetX, offsetY)
        drawPageText(canvas, page, offsetX, offsetY)
    }

    /** Drawn over the body and its comment bubbles: the selection handles. */
    fun drawPageOverlay(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        drawSelectionHandles(canvas, page, offsetX, offsetY)
    }

    /**
     * Centres the text horizontally. The y value is the baseline, so the glyphs sit just above the
     * view's middle. The size is sp times density, so 16 sp at density 3 gives 48 px.
     */
    fun drawLoadingText(canvas: Canvas, text: String, sp: Float) {
        host.loadingPaint.textSize = sp * host.density
        host.loadingPaint.color = host.palette.textColor
        host.loadingPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(
            text,
            host.viewWidth / 2f,
            host.viewHeight / 2f,
            host.loadingPaint
        )
    }

    /**
     * A highlight names a paragraph and a character range. The range is clamped to the paragraph
     * layout's text length and dropped if empty, then cut on each page line to the part inside
     * that line's start and end offsets.
     */
    fun drawHighlights(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        val highlights = host.highlights
        if (highlights.isEmpty()) return

        // Group page lines by paragraphIndex
        val linesByParagraph = mutableMapOf<Int, MutableList<PageLine>>()
        // Lines keep page order within each group. Every line of a paragraph is measured with the
        // first line's layout, so the lines of one paragraph are expected to share one Layout.
        for (pl in page.lines) {
            linesByParagraph.getOrPut(pl.paragraphIndex) { mutableListOf() }.add(pl)
        }

        // The shared underline paint's colour is reset to this fixed value on every call.
        host.underlinePaint.color = 0xFF00D5BC.toInt()

        for (hl in highlights) {
            val pageLinesForParagraph = linesByParagraph[hl.paragraphIndex] ?: continue
            val firstLine = pageLinesForParagraph.first()
            val layout = firstLine.layout
            val textLen = layout.text.length
            val hlStart = hl.startOffset.coerceIn(0, textLen)
            val hlEnd = hl.endOffset.coerceIn(0, textLen)
            if (hlEnd <= hlStart) continue

            for (pl in pageLinesForParagraph) {
                val lineStart = layout.getLineStart(pl.lineIndex)
                val lineEnd = layout.getLineEnd(pl.lineIndex)
                val intersectStart = max(hlStart, lineStart)
                val intersectEnd = min(hlEnd, lineEnd)
                if (intersectEnd <= intersectStart) continue

                val startX = host.horizontalAt(layout, pl.lineIndex, intersectStart, offsetX)
                val endX = offsetX + if (intersectEnd == lineEnd)
                    layout.getLineRight(pl.lineIndex)
                else
                    layout.getPrimaryHorizontal(intersectEnd)
                // Fills span the full line box from top to bottom, including line spacing.
                // Selection shading spans only ascent to descent.
                val lineTop = offsetY + pl.yOffset
                val lineBottom = offsetY + pl.yOffset + (
                    layout.getLineBottom(pl.lineIndex) - layout.getLineTop(pl.lineIndex)
                )

                if (hl.type == "underline") {
                    // This is set for each highlight because the paint is shared, and an earlier
                    // dashed underline would otherwise leave its effect behind.
                    host.underlinePaint.pathEffect =
                        if (hl.dashed) host.dashedEffect else null
                    val paint = if (pl.isTitle) host.titlePaint else host.textPaint
                    val baseline = offsetY + pl.yOffset +
                        (layout.getLineBaseline(pl.lineIndex) - layout.getLineTop(pl.lineIndex))
                    // The underline sits 1.5 dp below the descent under the baseline, measured
                    // with the line's own title or body paint.
                    val underlineY = baseline + paint.fontMetrics.descent + 1.5f * host.density
                    canvas.drawLine(startX, underlineY, endX, underlineY, host.underlinePaint)
                } else {
                    canvas.drawRect(startX, lineTop, endX, lineBottom, host.highlightPaint)
                }
            }
        }
    }

    /**
     * forEachSelectedLine supplies, for each paragraph, the selected offset range, its layout and
     * the page lines to shade. Each line's slice is then cut the same way as for highlights.
     */
    fun drawSelectionBackground(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        if (!host.isSelectionActive()) return
        val selectionStart: SelectionPoint = host.selectionStartEp
        val selectionEnd: SelectionPoint = host.selectionEndEp
        // A collapsed or reversed selection inside one paragraph draws nothing. Ranges that cross
        // paragraphs are not checked here and are left to forEachSelectedLine.
        if (selectionStart.paragraphIndex == selectionEnd.paragraphIndex &&
            selectionEnd.charOffset <= selectionStart.charOffset
        ) return
        host.forEachSelectedLine(page.lines) { _, startOffset, endOffset, layout, targetLines ->
            for (pageLine in targetLines) {
                val lineStart = layout.getLineStart(pageLine.lineIndex)
                val lineEnd = layout.getLineEnd(pageLine.lineIndex)
                val intersectStart = max(startOffset, lineStart)
                val intersectEnd = min(endOffset, lineEnd)
                if (intersectEnd <= intersectStart) continue

                val startX = host.horizontalAt(layout, pageLine.lineIndex, intersectStart, offsetX)
                val endX = offsetX + if (intersectEnd == lineEnd)
                    layout.getLineRight(pageLine.lineIndex)
                else
                    layout.getPrimaryHorizontal(intersectEnd)

                // The rect runs from the baseline minus the ascent to the baseline plus the
                // descent. FontMetrics ascent is negative, hence the negation. With the baseline
                // 30 below the line top, ascent -22 and descent 6, the rect spans yOffset+8 to
                // yOffset+36.
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent

                val selTop = offsetY + pageLine.yOffset + baseline - ascentInItem
                val selBottom = offsetY + pageLine.yOffset + baseline + descentInItem

                canvas.drawRect(startX, selTop, endX, selBottom, host.selectionPaint)
            }
        }
    }

    /**
     * Draws a vertical bar at each selection end, with a round knob above the start bar and below
     * the end bar. An end is drawn only when its paragraph and the layout line holding its offset
     * are both on this page, so a selection crossing the page edge shows one handle.
     */
    fun drawSelectionHandles(canvas: Canvas, page: Page, offsetX: Float, offsetY: Float) {
        if (!host.isSelectionActive()) return
        // At density 2 the radius is 11 px. The knob's centre sits one radius beyond the bar's
        // end, so the circle touches it.
        val handleRadius = 5.5f * host.density
        val selectionStart: SelectionPoint = host.selectionStartEp
        val selectionEnd: SelectionPoint = host.selectionEndEp

        // Group page lines by paragraphIndex
        val linesByParagraph = mutableMapOf<Int, MutableList<PageLine>>()
        for (pl in page.lines) {
            linesByParagraph.getOrPut(pl.paragraphIndex) { mutableListOf() }.add(pl)
        }
        val firstLineByParagraph = linesByParagraph.mapValues { it.value.first() }

        // Start Handle
        firstLineByParagraph[selectionStart.paragraphIndex]?.let { firstLine ->
            val layout = firstLine.layout
            val startOffset = selectionStart.charOffset.coerceIn(0, layout.text.length)
            // The clamped offset is mapped to a layout line, and that line must also be one of
            // this page's lines.
            val lineIndex = layout.getLineForOffset(startOffset)
            val pageLine = page.lines.find {
                it.paragraphIndex == selectionStart.paragraphIndex && it.lineIndex == lineIndex
            }
            if (pageLine != null) {
                val startX = offsetX + layout.getPrimaryHorizontal(startOffset)
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent
                val selTop = offsetY + pageLine.yOffset + baseline - ascentInItem
                val selBottom = offsetY + pageLine.yOffset + baseline + descentInItem
                canvas.drawLine(startX, selTop, startX, selBottom, host.selectionBorderPaint)
                canvas.drawCircle(startX, selTop - handleRadius, handleRadius, host.handlePaint)
            }
        }

        // End Handle
        firstLineByParagraph[selectionEnd.paragraphIndex]?.let { firstLine ->
            val layout = firstLine.layout
            // This repeats the start-handle lookup, but the knob hangs below selBottom.
            val endOffset = selectionEnd.charOffset.coerceIn(0, layout.text.length)
            val lineIndex = layout.getLineForOffset(endOffset)
            val pageLine = page.lines.find {
                it.paragraphIndex == selectionEnd.paragraphIndex && it.lineIndex == lineIndex
            }
            if (pageLine != null) {
                val endX = offsetX + layout.getPrimaryHorizontal(endOffset)
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent
                val selTop = offsetY + pageLine.yOffset + baseline - ascentInItem
                val selBottom = offsetY + pageLine.yOffset + baseline + descentInItem
                canvas.drawLine(endX, selTop, endX, selBottom, host.selectionBorderPaint)
                canvas.drawCircle(endX, selBottom + handleRadius, handleRadius, host.handlePaint)
            }
        }
    }
}
