/*
 * Holds the scroll-mode selection: two endpoints, the dragged handle, long-press data, and the
 * counts needed to order special paragraph indices. compare orders points by toSortKey, then by
 * character offset, and earlier and later use it so the endpoints can be set in any order.
 * paraCount must be current before comparing, because the author and footer keys depend on it.
 */
package com.landavio.drama.reader.controller

import app.reader.model.PageLine

/**
 * 滚动模式下的选区。保存两个端点：start 与 end。
 */
class ScrollState {
    var start: SelectionPoint = SelectionPoint(-1, 0)
    var end: SelectionPoint = SelectionPoint(-1, 0)

    val later: SelectionPoint get() = if (compare(start, end) <= 0) end else start
    val earlier: SelectionPoint get() = if (compare(start, end) <= 0) start else end

    var isSelecting: Boolean = false
    var activeHandle: Int = 0
    var longPressX: Float = 0f
    var longPressCheck: Runnable? = null
    var longPressY: Float = 0f
    var paraCount: Int = 0
    var footerCount: Int = 0
    // 选区所在章节（滚动模式的 chapterOffset）：段落序号只在本章内有意义
    var chapterOffset: Int = 0

    /**
     * Paragraph indices repeat across chapters, so only lines of the selection's chapter are kept.
     */
    fun linesOf(all: List<PageLine>): List<PageLine> = all.filter { it.chapterOffset == chapterOffset }

    /**
     * 按段落顺序排序，把特殊索引换成“段落”位置的稳定字典序桶：
     * SC_TITLE=-1 → 0；正段序号 i → i+1，末尾 SC_AUTHOR=paraCount+1；
     * 再后续 foot idx=-3-i → paraCount+2+i。
     */
    fun toSortKey(paraIndex: Int): Int = when {
        paraIndex == -1 -> 0
        // Any index below -2 is treated as a footer: with paraCount 10, -3 maps to 12 and -5 to
        // 14.
        paraIndex < 0 -> when {
            paraIndex == -2 -> paraCount + 1 // author
            else -> paraCount + 2 + (-paraIndex - 3) // footer idx
        }
        else -> paraIndex + 1
    }

    /**
     * A negative result means a comes first. With paraCount 10, paragraph 3 (key 4) sorts before
     * the author (key 11).
     */
    fun compare(a: SelectionPoint, b: SelectionPoint): Int {
        val aKey = toSortKey(a.paragraphIndex)
        val bKey = toSortKey(b.paragraphIndex)
        if (aKey != bKey) return aKey - bKey
        return a.charOffset - b.charOffset
    }

    /**
     * Press point, longPressCheck, paraCount and footerCount are kept.
     */
    fun reset() {
        start = SelectionPoint(-1, 0)
        end = SelectionPoint(-1, 0)
        isSelecting = false
        activeHandle = 0
    }

    /** 按阅读顺序列出所有索引（含标题、作者与 footer）。 */
    fun allIndices(): List<Int> {
        // 上限 = 2 (title + author) + paraCount + footerCount
        val list = ArrayList<Int>(2 + paraCount + footerCount)
        // The order matches toSortKey. paraCount 2 with footerCount 1 gives [-1, 0, 1, -2, -3].
        list.add(-1) // title
        for (i in 0 until paraCount) list.add(i)
        list.add(-2) // author
        for (i in 0 until footerCount) list.add(-3 - i) // idx 0..footerCount-1
        return list
    }
}
