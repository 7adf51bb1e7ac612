/*
 * Splits a chapter's title, paragraphs and author note into fixed-height pages of text lines, and
 * maps reading positions to pages or scroll offsets and back. paginate builds one StaticLayout per
 * block through buildLayout, then stacks its lines by height and starts a new page when the next
 * line would overflow. Each PageLine records its layout, line index, paragraph index and y offset,
 * and the lookup methods read those fields back. The only shared state is the per-chapter page
 * count map, which setChapterPageCount fills and pagesBeforeChapter sums.
 */
package com.landavio.drama.reader.controller

import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import app.reader.model.Page
import app.reader.model.PageLine
import app.reader.model.ScrollAnchor

class PageLayout {

    /**
     * Keyed by chapter index; a chapter with no entry counts as zero pages.
     */
    private val pageCounts: MutableMap<Int, Int> = LinkedHashMap()

    fun clearPageCounts() { pageCounts.clear() }
    fun setChapterPageCount(chapterIndex: Int, pageCount: Int) {
        pageCounts[chapterIndex] = pageCount
    }
    /**
     * Sums counts for chapters 0 until chapterIndex; with counts {0:5, 2:3} and chapterIndex 3 the
     * result is 5+0+3 = 8.
     */
    fun pagesBeforeChapter(chapterIndex: Int): Int {
        var total = 0
        for (i in 0 until chapterIndex) {
            total += pageCounts[i] ?: 0
        }
        return total
    }

    fun clampPageIndex(pages: List<Page>, targetIndex: Int): Int {
        return if (pages.isEmpty()) 0 else targetIndex.coerceIn(0, (pages.size - 1).coerceAtLeast(0))
    }

    /**
     * Takes the first line whose bottom lies below scrollY, which is the line under the top edge.
     * If scrollY is past every line it falls back to the first line, and an empty list gives null.
     * With yOffset 100, line height 40 and scrollY 130, residual is 30.
     */
    fun positionAt(scrollLines: List<PageLine>, scrollY: Float): ScrollAnchor? {
        val line = scrollLines.firstOrNull { pl ->
            pl.yOffset + (pl.layout.getLineBottom(pl.lineIndex) - pl.layout.getLineTop(pl.lineIndex)) > scrollY
        } ?: scrollLines.firstOrNull() ?: return null
        val lineH = line.layout.getLineBottom(line.lineIndex) - line.layout.getLineTop(line.lineIndex)
        val residual = (scrollY - line.yOffset).coerceIn(0f, lineH.toFloat())
        return ScrollAnchor(
            chapterOffset = line.chapterOffset,
            paragraphIndex = line.paragraphIndex,
            charOffset = line.layout.getLineStart(line.lineIndex),
            residual = residual,
        )
    }

    /**
     * Prefers a line starting exactly at the anchor's character, then any line of the same
     * paragraph, and gives null if the paragraph is absent.
     */
    fun anchorToScroll(scrollLines: List<PageLine>, anchor: ScrollAnchor, maxScroll: Float): Float? {
        val line = scrollLines.firstOrNull { pl ->
            pl.chapterOffset == anchor.chapterOffset &&
                pl.paragraphIndex == anchor.paragraphIndex &&
                pl.layout.getLineStart(pl.lineIndex) == anchor.charOffset
        } ?: scrollLines.firstOrNull { pl ->
            pl.chapterOffset == anchor.chapterOffset && pl.paragraphIndex == anchor.paragraphIndex
        } ?: return null
        return (line.yOffset + anchor.residual).coerceIn(0f, maxScroll)
    }

    /**
     * Content 2000 in a view of 800 gives 1200; content shorter than the view gives 0.
     */
    fun maxScroll(scrollContentHeight: Float, viewHeight: Int): Float {
        return (scrollContentHeight - viewHeight).coerceAtLeast(0f)
    }

    /**
     * Returns the first non-ad page holding any line of the paragraph, or 0 if none does.
     */
    fun pageOfParagraph(pages: List<Page>, paraIdx: Int): Int {
        pages.forEachIndexed { i, pg ->
            if (!pg.isAd && pg.lines.any { it.paragraphIndex == paraIdx }) return i
        }
        return 0
    }

    /**
     * An exact line start wins; otherwise the last page with a line of this paragraph starting
     * before charOffset is taken. Lines starting at 0 on page 3 and 40 on page 4 with charOffset
     * 50 give page 4.
     */
    fun pageOfOffset(pages: List<Page>, paraIdx: Int, charOffset: Int): Int {
        val first = pageOfParagraph(pages, paraIdx)
        var bestIndex = -1
        pages.forEachIndexed { i, pg ->
            if (pg.isAd) return@forEachIndexed
            pg.lines.forEach { line ->
                if (line.paragraphIndex != paraIdx) return@forEach
                val lineChar = line.layout.getLineStart(line.lineIndex)
                if (lineChar == charOffset) return i
                if (lineChar < charOffset) bestIndex = i
            }
        }
        return if (bestIndex >= 0) bestIndex else first
    }

    /**
     * Paragraph indices: -1 is the title, -2 the author note header, -3-i author note paragraph i.
     * With startAnchor (paragraph, char offset), lines before that point are dropped so the first
     * page begins there.
     */
    fun paginate(
        title: String,
        paras: List<String>,
        authorNoteParas: List<String>,
        contentW: Int,
        contentH: Int,
        density: Float,
        textPaint: TextPaint,
        titlePaint: TextPaint,
        lineHeightMultiplier: Float,
        startAnchor: Pair<Int, Int>?,
        keepTitle: Boolean,
    ): List<Page> {
        // An area of zero size yields no pages.
        if (contentW <= 0 || contentH <= 0) return emptyList()

        val spacingPx = textPaint.textSize * 1.5f
        val titleSpacingPx = 24f * density

        val pages = mutableListOf<Page>()
        var lines = mutableListOf<PageLine>()
        var used = 0f

        val anchorPara = startAnchor?.first
        val anchorOffset = startAnchor?.second
        // Without an anchor nothing is skipped.
        var reachedAnchor = startAnchor == null

        // Does nothing on an empty line list, so it never adds an empty page.
        fun flush() {
            if (lines.isNotEmpty()) {
                pages.add(Page(lines.toList()))
                lines = mutableListOf()
                used = 0f
            }
        }
        fun addLines(
            layout: StaticLayout, paraIndex: Int, isTitle: Boolean, gap: Float,
        ) {
            // The title is dropped when starting from an anchor unless keepTitle is set.
            if (startAnchor != null && paraIndex == -1 && !keepTitle) return
            // The gap is added only when the page already has lines, so no page starts with blank
            // space.
            var y = if (lines.isEmpty()) 0f else used + gap
            val totalH = layout.height.toFloat()
            // A kept title skips the anchor check unless it is taller than a page and overflows.
            val splitTall = totalH > contentH && lines.isNotEmpty() && totalH + y > contentH + 0.5f
            val lineCount = layout.lineCount
            for (i in 0 until lineCount) {
                if (!reachedAnchor && (splitTall || !(isTitle && keepTitle))) {
                    val off = layout.getLineStart(i)
                    // skip lines that come before the start anchor
                    if (paraIndex < anchorPara!!) continue
                    if (paraIndex == anchorPara && off < anchorOffset!!) continue
                    if (lines.isNotEmpty() && !keepTitle) {
                        flush(); y = 0f
                    }
                    reachedAnchor = true
                }
                val lineTop = layout.getLineTop(i).toFloat()
                val lineBottom = layout.getLineBottom(i).toFloat()
                val lineH = lineBottom - lineTop
                val effectiveH = y + lineH
                // The 0.5px tolerance absorbs float rounding. With contentH 1000, y 980 and line
                // height 40, 1020 exceeds 1000.5 and a new page starts. A line on an empty page
                // always stays, even if it is taller than the page.
                if (effectiveH > contentH + 0.5f && lines.isNotEmpty()) {
                    flush(); y = 0f
                }
                lines.add(PageLine(layout, i, paraIndex, isTitle, y))
                y += lineH
                // used holds the bottom of the last line, so the next block's gap is measured from
                // it.
                used = y
            }
        }

        if (title.isNotEmpty() && (startAnchor == null || keepTitle)) {
            val layout = buildLayout(title, titlePaint, contentW, lineHeightMultiplier)
            addLines(layout, -1, true, 0f)
            // The first paragraph's own gap is added on top of this, so it sits titleSpacingPx +
            // spacingPx below the title.
            used += titleSpacingPx
        }

        paras.forEachIndexed { i, p ->
            val layout = buildLayout(indent(p), textPaint, contentW, lineHeightMultiplier)
            addLines(layout, i, false, spacingPx)
        }
        // The author note follows the text as in scroll mode: a "作者的话" header (-2), then its
        // paragraphs (-3, -4, ...).
        if (authorNoteParas.isNotEmpty()) {
            addLines(buildLayout("作者的话", titlePaint, contentW, lineHeightMultiplier), -2, true, titleSpacingPx)
            authorNoteParas.forEachIndexed { i, p ->
                addLines(buildLayout(indent(p), textPaint, contentW, lineHeightMultiplier), -3 - i, false, spacingPx)
            }
        }
        flush()

        // If less than 92dp remains below the last line, an empty page is appended. With density
        // 2, contentH 1000 and a last bottom at 900, only 100 of the needed 184 remain, so the
        // page is added.
        val trailing = 92f * density
        if (pages.isNotEmpty()) {
            pages.last().lines.lastOrNull()?.let { bottom ->
                val lineH = bottom.layout.getLineBottom(bottom.lineIndex) - bottom.layout.getLineTop(bottom.lineIndex)
                if ((contentH - (bottom.yOffset + lineH)) < trailing) {
                    pages.add(Page(emptyList()))
                }
            }
        }
        return pages
    }

    /**
     * Blank paragraphs get no indent.
     */
    fun indent(text: String): String = if (text.isBlank()) text else "　　$text"

    /**
     * Spacing is the multiplier alone with no extra; no font padding is added, so line heights
     * come from text metrics.
     */
    fun buildLayout(text: String, paint: TextPaint, width: Int, lineHeightMultiplier: Float): StaticLayout {
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, lineHeightMultiplier)
            .setIncludePad(false)
            .build()
    }

    fun horizontalOffset(layout: StaticLayout, lineIndex: Int, offset: Int, offsetX: Float): Float {
        return offsetX + if (lineIndex == 0) {
            // on the first line, never measure inside the leading whitespace indent
            var firstVisible = 0
            while (firstVisible < layout.text.length && layout.text[firstVisible].isWhitespace()) firstVisible++
            layout.getPrimaryHorizontal(offset.coerceAtLeast(firstVisible).coerceAtMost(layout.text.length))
        } else {
            layout.getPrimaryHorizontal(offset)
        }
    }
}
