/*
 * Tests of the reader's rules one unit at a time. They cover PageLayout pagination and the
 * position lookups it serves, PageTurn's drag resistance and turn animation on a mounted view, the
 * ordering of ScrollState selection ends, and word bounds on NativeReaderView. Pagination uses a
 * 16 px TextPaint and a width of 280, so page heights can be written as multiples of one line's
 * height.
 */
package com.landavio.drama.reader

import android.os.Looper
import android.text.TextPaint
import app.reader.model.Page
import com.landavio.drama.ReactTestHost
import com.landavio.drama.reader.controller.PageLayout
import com.landavio.drama.reader.controller.ScrollState
import com.landavio.drama.reader.controller.SelectionPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
  private val layout = PageLayout()
  private val paint = TextPaint().apply { textSize = 16f }
  /**
   * The height of one laid-out line at this paint and width; the page heights below are built from
   * it.
   */
  private val lineH = layout.buildLayout("x", paint, 280, 1f).height
  /**
   * Passes a title, the paragraphs, the page width 280, the page height h and an optional
   * (paragraph, offset) anchor to start from.
   */
  private fun paginate(paras: List<String>, h: Int, title: String = "", anchor: Pair<Int, Int>? = null) =
    layout.paginate(title, paras, emptyList(), 280, h, 1f, paint, paint, 1f, anchor, false)
  private fun paras(pages: List<Page>) = pages.map { p -> p.lines.map { it.paragraphIndex } }

  @Test
  fun paginationBreaksPagesLeavesRoomAtTheEndAndStartsAtAnAnchor() {
    val three = listOf("a", "b", "c")
    val first = paginate(three, 1000, "T").first().lines
    assertEquals(listOf(-1, 0, 1, 2), first.map { it.paragraphIndex })
    // Paragraph 0 starts one title line plus 24 + 24 px from the top.
    assertEquals(lineH + 24f + 24f, first[1].yOffset)
    // Three one-line paragraphs with 24 px gaps plus 92 px to spare fit on one page. With 91 px,
    // the test expects a trailing empty page.
    assertEquals(1, paginate(three, 2 * (lineH + 24) + lineH + 92).size)
    assertEquals(listOf(listOf(0, 1, 2), listOf()), paras(paginate(three, 2 * (lineH + 24) + lineH + 91)))
    // At 2 · lineH + 24 px only paragraphs 0 and 1 fit, then paragraph 2 takes the next page, then
    // an empty page follows.
    assertEquals(listOf(listOf(0, 1), listOf(2), listOf()), paras(paginate(three, 2 * lineH + 24)))
    assertEquals(listOf(2), paras(paginate(three, 1000, "T", 2 to 0)).first())
  }

  @Test
  fun positionIsFoundByParagraphAndLineStart() {
    // An ad page is put first, so the indices returned count it. "a\nb\nc\nd" lays out as four
    // lines starting at offsets 0, 2, 4 and 6, two per page.
    val pages = listOf(Page(emptyList(), isAd = true)) + paginate(listOf("a\nb\nc\nd", "e"), 2 * lineH)
    assertEquals(listOf(listOf(0, 0), listOf(0, 0), listOf(1), listOf()), paras(pages.drop(1)))
    // Offset 6 begins the second line on page 2, and offset 7, the paragraph's end, stays on that
    // page.
    assertEquals(2, layout.pageOfOffset(pages, 0, 6))
    assertEquals(2, layout.pageOfOffset(pages, 0, 7))
    assertEquals(1, layout.pageOfOffset(pages, 0, 1))
    assertEquals(1, layout.pageOfParagraph(pages, 0))
    assertEquals(3, layout.pageOfParagraph(pages, 1))
    // A paragraph that is on no page gives 0.
    assertEquals(0, layout.pageOfParagraph(pages, 7))
  }

  @Test
  fun pageTurnsCommitClampedSnapBackAndResistAtTheEnds() {
    val host = ReactTestHost()
    val v = host.mount<NativeReaderView>("NativeReaderView", 3, "chapter" to mapOf("title" to "T", "chapterIndex" to 1,
      "paragraphs" to (0 until 30).map { mapOf("text" to "p$it") }))
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    val turn = v.pageTurn
    // On the first page with no previous chapter, the test expects this drag to be damped to 30%.
    // Once hasPrevChapter is set it passes in full as 100.
    assertEquals(30f, turn.applyDragResistance(0f, 0f, 100f), 0.01f)
    assertEquals(-100f, turn.applyDragResistance(100f, 0f, 0f))
    v.setHasPrevChapter(true)
    assertEquals(100f, turn.applyDragResistance(0f, 0f, 100f))
    host.events.clear()
    // A target past the end is kept as 99 while animating, but the turn lands on the last page and
    // sends one onPageChanged.
    turn.animatePageTurn(99, -50f)
    assertTrue(turn.isAnimating && turn.animTargetPageIndex == 99)
    looper.idle()
    assertEquals(listOf(v.pages.size - 1, 1), listOf(v.currentPageIndex, host.events("onPageChanged").size))
    assertEquals(-30f, turn.applyDragResistance(100f, 0f, 0f), 0.01f)
    // A 0.5 px offset snaps to 0 at once with no animation. At 120 px it animates back and leaves
    // the page unchanged.
    turn.dragOffset = 0.5f
    turn.animateBackToZero()
    assertTrue(turn.dragOffset == 0f && !turn.isAnimating)
    turn.dragOffset = 120f
    turn.animateBackToZero()
    looper.idle()
    assertEquals(listOf(0f, (v.pages.size - 1).toFloat()), listOf(turn.dragOffset, v.currentPageIndex.toFloat()))
    // Cancelling a turn that has started but not run leaves the page on the last one.
    turn.animatePageTurn(0, 0f)
    turn.cancelPendingAnimation()
    looper.idle()
    assertEquals(v.pages.size - 1, v.currentPageIndex)
  }

  @Test
  fun selectionEndsAreOrderedTitleParagraphsAuthorThenNotes() {
    val s = ScrollState().apply { paraCount = 3; footerCount = 2 }
    // The title (-1) comes first, then the paragraphs 0 to 2, then the negative footer indices
    // from -2 downward.
    assertEquals(listOf(-1, 0, 1, 2, -2, -3, -4), s.allIndices())
    assertEquals(s.allIndices(), s.allIndices().shuffled().sortedBy { s.toSortKey(it) })
    s.start = SelectionPoint(2, 5); s.end = SelectionPoint(2, 1)
    // In one paragraph the ends are ordered by offset, whichever end was set first.
    assertEquals(listOf(SelectionPoint(2, 1), SelectionPoint(2, 5)), listOf(s.earlier, s.later))
    s.end = SelectionPoint(-3, 0)
    // Footer index -3 sorts after paragraph 2, so paragraph 2's point is the earlier one.
    assertEquals(SelectionPoint(2, 5), s.earlier)
    s.isSelecting = true
    s.reset()
    // reset clears the selection and the selecting flag but keeps paraCount.
    assertEquals(listOf(-1, false, 3), listOf(s.start.paragraphIndex, s.isSelecting, s.paraCount))
  }

  @Test
  fun wordBoundsStopAtSeparators() {
    val v = NativeReaderView(ReactTestHost(withActivity = false).themedContext)
    // The full-width comma ends the first word and starts nothing, so offset 0 gives 0 to 2 and
    // offset 4 gives 3 to 5.
    assertEquals(0 to 2, v.findWordBounds("你好，世界", 0))
    assertEquals(3 to 5, v.findWordBounds("你好，世界", 4))
    // The test expects an offset past the end to give the whole word "ab".
    assertEquals(0 to 2, v.findWordBounds("ab", 9))
    // The leading full-width spaces are left out of the word.
    assertEquals(2 to 4, v.findWordBounds("　　ab c", 3))
    assertEquals(0 to 0, v.findWordBounds("", 0))
  }
}
