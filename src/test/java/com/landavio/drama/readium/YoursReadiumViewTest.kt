/*
 * Tests mount a YoursReadiumView with tag 31 and drive it through props and numbered commands,
 * idling the main looper after each so posted work runs. They check the events it sends, plus the
 * navigator fragment's preferences, decorations, selection and evaluated scripts. Books are built
 * with EpubBuilder in the app's cache directory and opened by path, or they are built from an
 * "epubData" prop. The last test checks EpubBuilder alone by reading back the zip it writes.
 */
package com.landavio.drama.readium

import android.content.ClipboardManager
import android.graphics.Color as AndroidColor
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.Selection
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoursReadiumViewTest {
  private val host = ReactTestHost()
  private val name = "YoursReadiumView"
  /**
   * JUnit makes a new instance for each test, so each test mounts its own view.
   */
  private val view = host.mount<YoursReadiumView>(name, 31)
  private val cache = host.app.cacheDir

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  /**
   * Idles 100 ms so the view's delayed main-looper tasks run before the next step.
   */
  private fun props(vararg p: Pair<String, Any?>) { host.setProps(name, view, *p); idle(100) }
  private fun command(id: Int, vararg args: Any?) { host.manager<YoursReadiumView>(name).dispatchCommand(view, id, JavaOnlyArray.of(*args)); idle() }
  private fun events(name: String) = host.events(name).map { it.data as ReadableMap }
  /**
   * Fails when no book has been opened yet.
   */
  private val nav get() = view.navigatorFragment!!
  private fun epub(vararg titles: String) =
    EpubBuilder.buildEpub(cache, "Book", "", titles.map { EpubBuilder.ChapterData(it, "Text of $it", null) })!!
  /**
   * The selection's locator carries the highlight text "Hello" at the given href.
   */
  private fun selection(href: String) = Selection(Locator(Url(href), text = Locator.Text(highlight = "Hello")))

  @Test
  fun epubDataOpensTheBuiltBookWithTheSettings() {
    props("isNightMode" to true, "fontSize" to 120.0, "customBackgroundColor" to "#102030", "currentChapterIndex" to 4,
      "currentChapterTitle" to "Four", "epubData" to mapOf("title" to "Book", "chapters" to listOf(
        mapOf("title" to "One", "content" to "a"), mapOf("title" to "Two", "xhtmlBody" to "<p data-pid=\"p1\">b</p>"))))
    // totalPages is the number of chapters in the "epubData" prop.
    assertEquals("{type=metadata, data={title=Book, totalPages=2}}", events("onReaderEvent").single().toString())
    assertSame(nav.view, view.getChildAt(0))
    // fontSize 120 becomes a scale of 1.2, night mode picks Theme.DARK, and the hex background
    // gets a full alpha byte.
    assertEquals(EpubPreferences(1.2, 1.8, null, Theme.DARK, Color(0xFF102030.toInt())), nav.preferences)
    assertEquals("{chapterIndex=4, title=Four}", events("onChapterChanged").single().toString())
    assertEquals("{progress=0.0, currentPage=1, totalPages=2}", events("onLocationChanged").single().toString())
    assertTrue(nav.evaluatedScripts[0].contains("__readiumBoundaryPatched") && nav.evaluatedScripts[1].contains("条讨论"))
  }

  @Test
  fun fileUrlOpensAPathAndFailedLoadsLeaveTheBookOpen() {
    props("fileUrl" to epub("One").absolutePath)
    val first = nav
    val notEpub = File(cache, "x.epub").apply { writeText("not a zip") }
    // These URLs point to a missing asset, a missing path and a file that is not a zip. None of
    // them replaces the open navigator or sends a second metadata event.
    for (url in listOf("asset://missing.epub", "/no/such.epub", notEpub.absolutePath)) props("fileUrl" to url)
    assertSame(first, nav)
    assertTrue(first.isAdded)
    assertEquals(1, events("onReaderEvent").size)
  }

  @Test
  fun navigationMenusProgressAndClose() {
    props("fileUrl" to epub("One", "Two", "Three").absolutePath, "boundaryNextViewTag" to 32)
    command(1, 1); command(12)
    command(2); command(2); command(3)
    command(25); command(12); command(13)
    for (id in 4..7) command(id)
    command(8)
    // Each location report pairs progress with a 1-based page: page 1 is progress 0.0 and page 3
    // is 1.0.
    assertEquals(listOf("0.0 1", "0.3333333333333333 2", "1.0 3"),
      events("onLocationChanged").map { "${it.getDouble("progress")} ${it.getInt("currentPage")}" })
    // Sent for the boundary view tag set with the file URL.
    assertEquals("{state=ended, direction=next}", events("onChapterBoundarySwipe").single().toString())
    // Events name their kind under "type" or, for menu events, under "event".
    assertEquals(listOf("metadata", "metadata", "show_menu", "hide_menu", "toggle_menu", "toggle_night_mode"),
      events("onReaderEvent").map { it.getString("type") ?: it.getString("event") })
    assertEquals("{closed=true}", events("onReaderClosed").single().toString())
    // Closing removes the navigator's view and clears the bridge.
    assertEquals(0, view.childCount)
    assertNull(view.bridge)
  }

  @Test
  fun selectionCopyUnderlineAndAnnotations() {
    props("fileUrl" to epub("One").absolutePath)
    val hello = selection("OEBPS/chapter0.xhtml")
    nav.selection = hello
    idle(200)
    assertEquals("Hello", events("onSelectionChanged").single().getString("text"))
    // Command 9 copies the selected text to the clipboard and clears the selection.
    command(9)
    assertEquals("Hello", host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    assertNull(nav.selection)

    nav.selection = hello
    // Command 10 adds an underline in the "highlights" group, whose id is the one the event
    // reports.
    command(10, "#FF0000")
    val added = events("onAnnotationAdded").single()
    val id = added.getString("id")!!
    assertEquals("Hello", JSONObject(added.getString("locatorJSON")!!).getJSONObject("text").getString("highlight"))
    assertEquals(listOf(Decoration(id, hello.locator, Decoration.Style.Underline(AndroidColor.RED))), nav.decorations["highlights"])
    // A selection with a blank href adds no annotation, yet the selection is still cleared.
    nav.selection = selection("")
    command(10, "#00FF00")
    assertNull(nav.selection)
    // Command 16 re-sends the stored annotations, so the same id arrives a second time. Command 17
    // then removes it by that id.
    command(16)
    assertEquals(listOf(id, id), events("onAnnotationAdded").map { it.getString("id") })
    command(17, id)
    assertEquals(emptyList<Decoration>(), nav.decorations["highlights"])
    nav.selection = hello
    command(10, null)
    // With no colour given, the annotation takes this default tint.
    assertEquals("#00D5BC", events("onAnnotationAdded").last().getString("tintHex"))
    command(18); command(16)
    assertEquals(emptyList<Decoration>(), nav.decorations["highlights"])
    // After command 18 clears everything, command 16 has nothing to re-send, so the count stays at
    // 3.
    assertEquals(3, events("onAnnotationAdded").size)
  }

  @Test
  fun selectionCommandsAnswerWithTheCurrentSelection() {
    props("isActive" to false, "fileUrl" to epub("One").absolutePath)
    // Commands 14 and 15 answer even while the view is inactive: first with no selection, then
    // with its text and locator.
    command(14)
    nav.selection = selection("OEBPS/chapter0.xhtml")
    command(15)
    val answers = events("onSelectionChanged")
    assertEquals(listOf(false, true), answers.map { it.getBoolean("hasSelection") })
    assertEquals("Hello", answers[1].getString("text"))
    assertEquals("Hello", JSONObject(answers[1].getString("locatorJSON")!!).getJSONObject("text").getString("highlight"))
  }

  @Test
  fun settingsByCommandAndPropAndTheActiveState() {
    props("fileUrl" to epub("One").absolutePath)
    // In order: font 150 becomes 1.5, line height 2.0, theme 2 becomes SEPIA, scroll on, and a
    // white background.
    command(19, 150.0); command(20, 2.0); command(21, 2); command(22, true); command(23, "#FFFFFF")
    assertEquals(EpubPreferences(1.5, 2.0, true, Theme.SEPIA, Color(AndroidColor.WHITE)), nav.preferences)
    command(24, true); command(23, null)
    // Night mode overrides the sepia theme, and a null colour clears the background.
    assertEquals(EpubPreferences(1.5, 2.0, true, Theme.DARK, null), nav.preferences)
    props("theme" to null, "isNightMode" to null, "scrollEnabled" to null, "fontSize" to null, "lineHeight" to null)
    // Null props fall back to 1.0, 1.8, no scroll setting, LIGHT and no background.
    assertEquals(EpubPreferences(1.0, 1.8, null, Theme.LIGHT, null), nav.preferences)
    props("isActive" to false)
    nav.selection = selection("OEBPS/chapter0.xhtml")
    idle(400)
    assertEquals(0, events("onSelectionChanged").size)
    props("isActive" to true)
    // While inactive, selection events are held back; when the view becomes active again, the held
    // selection is sent once.
    assertEquals(1, events("onSelectionChanged").size)
  }

  @Test
  fun openAtLastPageEndsAtTheLastPage() {
    props("openAtLastPage" to true, "epubData" to mapOf("title" to "Book",
      "chapters" to listOf("One", "Two", "Three").map { mapOf("title" to it, "content" to it) }))
    assertEquals("{progress=1.0, currentPage=3, totalPages=3}", events("onLocationChanged").last().toString())
  }

  @Test
  fun aViewSetInactiveBeforeItsBookLoadsReportsNoSelection() {
    // The view turns inactive in the same update that opens the book, so no selection is ever
    // reported.
    props("isActive" to false, "fileUrl" to epub("One").absolutePath)
    nav.selection = selection("OEBPS/chapter0.xhtml")
    idle(400)
    assertEquals(0, events("onSelectionChanged").size)
  }

  @Test
  fun missingResourceAndCommentBubble() {
    val broken = File(cache, "broken.epub")
    // Copies every entry except chapter1.xhtml, so going to chapter 1 fails to load its resource.
    ZipFile(epub("One", "Two")).use { zip ->
      ZipOutputStream(broken.outputStream()).use { out ->
        zip.entries().toList().filter { it.name != "OEBPS/chapter1.xhtml" }.forEach { out.putNextEntry(ZipEntry(it.name)); zip.getInputStream(it).copyTo(out) }
      }
    }
    props("fileUrl" to broken.absolutePath)
    command(1, 1)
    assertEquals("{event=resource_load_failed, href=OEBPS/chapter1.xhtml, error=Resource not found: OEBPS/chapter1.xhtml}",
      events("onReaderEvent").last().toString())
    // The script keeps the quote in the title escaped, parses the counts with JSON.parse and
    // appends the label to the count.
    command(26, "作者'说", "{\"p1\":3}", 4)
    val script = nav.evaluatedScripts.last()
    assertTrue(script.contains("JSON.parse('{\"p1\":3}')") && script.contains("'作者\\'说'") && script.contains("'4' + '条讨论'"))
  }

  @Test
  fun epubBuilderWritesThePackageFiles() {
    // With no chapters, no book is built.
    assertNull(EpubBuilder.buildEpub(cache, "B", "", emptyList()))
    val file = EpubBuilder.buildEpub(cache, "A & <B>", "", listOf(
      EpubBuilder.ChapterData("", "x < y\n\n  \n\nline\n|bar", null),
      EpubBuilder.ChapterData("T'2", "ignored", "<p class=\"c\" data-pid=\"p9\">Hi <b>there</b></p><div>no</div>")))!!
    ZipFile(file).use { zip ->
      fun text(n: String) = zip.getInputStream(zip.getEntry(n)).readBytes().decodeToString()
      assertEquals(listOf("mimetype", "META-INF/container.xml", "OEBPS/content.opf", "OEBPS/toc.ncx", "OEBPS/nav.xhtml",
        "OEBPS/styles.css", "OEBPS/chapter0.xhtml", "OEBPS/chapter1.xhtml"), zip.entries().toList().map { it.name })
      // EPUB requires the mimetype entry to come first and to be stored uncompressed.
      assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").method)
      assertEquals("application/epub+zip", text("mimetype"))
      val opf = text("OEBPS/content.opf")
      assertTrue(opf.contains("<dc:title>A &amp; &lt;B&gt;</dc:title>") && opf.contains("<dc:creator>Unknown</dc:creator>"))
      assertTrue(opf.contains("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"))
      assertTrue(opf.contains("<itemref idref=\"chapter0\"/>\n    <itemref idref=\"chapter1\"/>"))
      assertTrue(text("OEBPS/toc.ncx").contains("<text>T&apos;2</text>") && text("OEBPS/nav.xhtml").contains(">Chapter 1</a>"))
      // Blank or whitespace-only paragraphs are dropped, a single newline stays inside a
      // paragraph, an untitled chapter is named by its 1-based number, and "<" is escaped.
      assertTrue(text("OEBPS/chapter0.xhtml").contains("<h1>Chapter 1</h1>\n    <p>x &lt; y</p>\n    <p>line\n|bar</p>\n    <div class=\"yr-chapter-end\">"))
      val second = text("OEBPS/chapter1.xhtml")
      // When an xhtml body is given it is used instead of the text: the p keeps only data-pid, and
      // the div is left out.
      assertTrue(second.contains("<h1>T&apos;2</h1>\n    <p data-pid=\"p9\">Hi <b>there</b></p>\n    <div") && !second.contains(">no<"))
    }
  }
}
