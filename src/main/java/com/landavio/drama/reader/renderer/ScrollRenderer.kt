/*
 * Draws continuous-scroll mode: a background fill and an optional cover, then only the lines near
 * the viewport, with highlights, selection shading and comment layers, into a clipped and
 * translated canvas. Line positions are content coordinates. Translating by contentTop minus
 * scrollY maps them to the screen, so every pass inside the save/restore pair uses yOffset
 * directly. Selection handles are drawn after restore, outside the clip, and therefore convert to
 * screen coordinates themselves. As in page mode, the host's shared paints are changed here.
 */
package com.landavio.drama.reader.renderer

import android.graphics.Canvas
import com.landavio.drama.reader.NativeReaderView
import com.landavio.drama.reader.controller.SelectionPoint
import kotlin.math.max
import kotlin.math.min
import app.reader.model.PageLine

class ScrollRenderer(private val host: NativeReaderView) {
    fun drawScroll(canvas: Canvas) {
        val scrollLines = host.scrollLines
        canvas.drawColor(host.palette.bgColor)
        if (host.isScrollInCover()) host.drawScrollCover(canvas)
        // The cover is drawn even when there are no lines. This early return comes before save, so
        // no restore is owed.
        if (scrollLines.isEmpty()) return

        val contentLeft = host.contentPaddingLeft.toFloat()
        val contentTop = host.contentPaddingTop
        // scrollTop and scrollBottom are the content y values that land at the screen top and at
        // the bottom padding edge after the translation below. Example: scrollY 300, top padding
        // 40, bottom padding 60 and height 1000 give 260..1200.
        val scrollTop = host.scrollY - contentTop
        val scrollBottom = host.scrollY + (host.viewHeight - contentTop - host.contentPaddingBottom)

        canvas.save()
        // With a cover and scrollY below zero, the clip starts at -scrollY instead of at the top
        // padding; for scrollY -200 that is 200 px down.
        val clipTop = if (host.getScrollCoverHeight() > 0f && host.scrollY < 0f) -host.scrollY else contentTop.toFloat()
        canvas.clipRect(0f, clipTop, host.viewWidth.toFloat(), host.viewHeight.toFloat() - host.contentPaddingBottom)
        canvas.translate(0f, contentTop.toFloat() - host.scrollY)

        // Lines up to 1.5x the text size outside the viewport are still drawn.
        val margin = host.textPaint.textSize * 1.5f
        var firstVisible = -1
        var lastVisible = -1
        // The break needs scrollLines ordered by ascending yOffset: the first line starting below
        // the window ends the scan. With a text size of 20, the margin is 30 px on each side. The
        // kept lines form one contiguous run, so a single subList holds them.
        for (i in 0..<scrollLines.size) {
            val pageLine = scrollLines[i]
            val lineHeight = pageLine.layout.getLineBottom(pageLine.lineIndex) - pageLine.layout.getLineTop(pageLine.lineIndex)
            val lineBottom = pageLine.yOffset + lineHeight
            if (lineBottom < scrollTop - margin) continue
            if (pageLine.yOffset > scrollBottom + margin) break
            if (firstVisible < 0) firstVisible = i
            lastVisible = i
        }
        // Restore balances the save above before returning.
        if (firstVisible < 0) {
            canvas.restore()
            return
        }
        val visibleLines = scrollLines.subList(firstVisible, lastVisible + 1)
        // This order sets the stacking: the author note, highlights and selection shading go under
        // the text, and the comments, discussion box and overlay go over it.
        host.commentRenderer.drawScrollAuthorNote(canvas, contentLeft)
        drawScrollHighlights(canvas, visibleLines, contentLeft)
        if (host.isSelectionActive()) drawScrollSelectionBackground(canvas, visibleLines, contentLeft)

        host.textPaint.textSize = host.fontSizePx
        host.titlePaint.textSize = host.fontSizePx * 1.3f
        for (pageLine in visibleLines) {
            val lineOffset = pageLine.layout.getLineBaseline(pageLine.lineIndex) -
                pageLine.layout.getLineTop(pageLine.lineIndex)
            // drawY is in content coordinates; the canvas translation places it on screen.
            val drawY = pageLine.yOffset + lineOffset
            canvas.drawText(
                pageLine.layout.text,
                pageLine.layout.getLineStart(pageLine.lineIndex),
                pageLine.layout.getLineEnd(pageLine.lineIndex),
                contentLeft,
                drawY,
                if (pageLine.isTitle) host.titlePaint else host.textPaint
            )
        }
        host.commentRenderer.drawScrollComments(canvas, visibleLines, contentLeft)
        host.commentRenderer.drawScrollDiscussionBox(canvas)
        host.commentRenderer.drawOverlay(canvas)
        canvas.restore()
        // Handles come after restore, so their knobs are not cut by the clip.
        if (host.isSelectionActive()) {
            drawScrollSelectionHandles(canvas)
        }
    }

    /**
     * Uses the same clamping, per-line cutting and fill-or-underline choice as page mode, but only
     * on the visible run, with y left in content coordinates. scrollLeft is the left padding
     * passed by drawScroll.
     */
    private fun drawScrollHighlights(canvas: Canvas, visibleLines: List<PageLine>, scrollLeft: Float) {
        val highlights = host.highlights
        if (highlights.isEmpty()) return
        // The shared underline paint's colour is reset to this fixed value on each call.
        host.underlinePaint.color = 0xFF00D5BC.toInt()

        val linesByParagraph = mutableMapOf<Int, MutableList<PageLine>>()
        // The highlights are the current chapter's, so neighbour chapters' lines get none.
        for (pl in visibleLines.filter { it.chapterOffset == 0 }) {
            linesByParagraph.getOrPut(pl.paragraphIndex) { mutableListOf() }.add(pl)
        }

        for (hl in highlights) {
            // The first line of the paragraph's group supplies the layout used for every line in
            // it.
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

                val startX = host.horizontalAt(layout, pl.lineIndex, intersectStart, scrollLeft)
                val endX = scrollLeft + if (intersectEnd == lineEnd)
                    layout.getLineRight(pl.lineIndex)
                else
                    layout.getPrimaryHorizontal(intersectEnd)
                val lineTop = pl.yOffset
                val lineBottom = pl.yOffset + (
                    layout.getLineBottom(pl.lineIndex) - layout.getLineTop(pl.lineIndex)
                )

                if (hl.type == "underline") {
                    // This is set for each highlight because the shared paint keeps the last path
                    // effect.
                    host.underlinePaint.pathEffect =
                        if (hl.dashed) host.dashedEffect else null
                    val paint = if (pl.isTitle) host.titlePaint else host.textPaint
                    val baseline = pl.yOffset +
                        (layout.getLineBaseline(pl.lineIndex) - layout.getLineTop(pl.lineIndex))
                    val underlineY = baseline + paint.fontMetrics.descent + 1.5f * host.density
                    canvas.drawLine(startX, underlineY, endX, underlineY, host.underlinePaint)
                } else {
                    canvas.drawRect(startX, lineTop, endX, lineBottom, host.highlightPaint)
                }
            }
        }
    }

    /**
     * Shades the selection on the lines that selectionController.linesOf returns for the visible
     * run. forEachSelectedLine yields each paragraph's selected range, layout and lines.
     */
    private fun drawScrollSelectionBackground(canvas: Canvas, visibleLines: List<PageLine>, scrollLeft: Float) {
        if (!host.isSelectionActive()) return
        val selectionStart: SelectionPoint = host.selectionStartEp
        val selectionEnd: SelectionPoint = host.selectionEndEp
        if (selectionStart.paragraphIndex == selectionEnd.paragraphIndex &&
            selectionEnd.charOffset <= selectionStart.charOffset
        ) return
        host.forEachSelectedLine(host.selectionController.linesOf(visibleLines)) { _, startOffset, endOffset, layout, targetLines ->
            for (pageLine in targetLines) {
                val lineStart = layout.getLineStart(pageLine.lineIndex)
                val lineEnd = layout.getLineEnd(pageLine.lineIndex)
                val intersectStart = max(startOffset, lineStart)
                val intersectEnd = min(endOffset, lineEnd)
                if (intersectEnd <= intersectStart) continue

                val startX = host.horizontalAt(layout, pageLine.lineIndex, intersectStart, scrollLeft)
                val endX = scrollLeft + if (intersectEnd == lineEnd)
                    layout.getLineRight(pageLine.lineIndex)
                else
                    layout.getPrimaryHorizontal(intersectEnd)

                // The rect spans ascent to descent of the layout paint around the baseline,
                // narrower than the full line box a highlight fills.
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent

                val selTop = pageLine.yOffset + baseline - ascentInItem
                val selBottom = pageLine.yOffset + baseline + descentInItem

                canvas.drawRect(startX, selTop, endX, selBottom, host.selectionPaint)
            }
        }
    }

    /**
     * Draws the start and end bars and knobs in screen coordinates. It searches the lines linesOf
     * returns for all scroll lines, not only the visible run, so an end outside the viewport is
     * still positioned and drawn.
     */
    private fun drawScrollSelectionHandles(canvas: Canvas) {
        val handleRadius = 5.5f * host.density
        val selectionStart: SelectionPoint = host.selectionStartEp
        val selectionEnd: SelectionPoint = host.selectionEndEp
        val scrollLines = host.selectionController.linesOf(host.scrollLines)

        // Group page lines by paragraphIndex
        val linesByParagraph = mutableMapOf<Int, MutableList<PageLine>>()
        for (pl in scrollLines) {
            linesByParagraph.getOrPut(pl.paragraphIndex) { mutableListOf() }.add(pl)
        }
        // Only the first line of each paragraph is kept; it supplies the layout that maps a
        // character offset to a line index.
        val firstLineByParagraph = linesByParagraph.mapValues { it.value.first() }
        val contentTop = host.contentPaddingTop
        val contentLeft = host.contentPaddingLeft.toFloat()

        // Start Handle
        firstLineByParagraph[selectionStart.paragraphIndex]?.let { firstLine ->
            val layout = firstLine.layout
            val startOffset = selectionStart.charOffset.coerceIn(0, layout.text.length)
            val lineIndex = layout.getLineForOffset(startOffset)
            val pageLine = scrollLines.find {
                it.paragraphIndex == selectionStart.paragraphIndex && it.lineIndex == lineIndex
            }
            if (pageLine != null) {
                val startX = contentLeft + layout.getPrimaryHorizontal(startOffset)
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent
                // yOffset plus contentTop minus scrollY turns content y into screen y. With
                // yOffset 500, top padding 40 and scrollY 300, the line top lands at 240.
                val selTop = pageLine.yOffset + contentTop - host.scrollY + baseline - ascentInItem
                val selBottom = pageLine.yOffset + contentTop - host.scrollY + baseline + descentInItem
                canvas.drawLine(startX, selTop, startX, selBottom, host.selectionBorderPaint)
                // The knob's centre sits one radius above selTop, so the circle touches the bar's
                // top.
                canvas.drawCircle(startX, selTop - handleRadius, handleRadius, host.handlePaint)
            }
        }

        // End Handle
        firstLineByParagraph[selectionEnd.paragraphIndex]?.let { firstLine ->
            val layout = firstLine.layout
            // The end handle repeats the lookup, and its knob hangs one radius below selBottom.
            val endOffset = selectionEnd.charOffset.coerceIn(0, layout.text.length)
            val lineIndex = layout.getLineForOffset(endOffset)
            val pageLine = scrollLines.find {
                it.paragraphIndex == selectionEnd.paragraphIndex && it.lineIndex == lineIndex
            }
            // Nothing is drawn when the offset's layout line is not among the searched lines.
            if (pageLine != null) {
                val endX = contentLeft + layout.getPrimaryHorizontal(endOffset)
                val fontMetrics = layout.paint.fontMetrics
                val baseline = layout.getLineBaseline(pageLine.lineIndex) - layout.getLineTop(pageLine.lineIndex)
                val ascentInItem = -fontMetrics.ascent
                val descentInItem = fontMetrics.descent
                val selTop = pageLine.yOffset + contentTop - host.scrollY + baseline - ascentInItem
                val selBottom = contentTop + pageLine.yOffset - host.scrollY + baseline + descentInItem
                canvas.drawLine(endX, selTop, endX, selBottom, host.selectionBorderPaint)
                canvas.drawCircle(endX, selBottom + handleRadius, handleRadius, host.handlePaint)
            }
        }
    }
}
