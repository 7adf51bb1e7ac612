/*
 * Writes an EPUB 3 archive into the cache directory from an ordered list of chapters. The mimetype
 * entry goes first, uncompressed. Then come container.xml pointing at OEBPS/content.opf, the
 * package document, an NCX and an XHTML nav, a stylesheet, and one XHTML file per chapter. Every
 * loop derives ids chapter0, chapter1… from list position, which keeps the manifest, spine, NCX,
 * nav and entry names in step. Chapter bodies come from buildChapterBody, which ends each one with
 * the fixed block styled by the yr- classes. On an exception the partial file is deleted and null
 * returned.
 */
package com.landavio.drama.readium

import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * EpubBuilder - Pure Kotlin EPUB 3 generator.
 *
 * Generates a valid EPUB 3 file (ZIP container) from chapter data.
 */
object EpubBuilder {

  /**
   * Data class for chapter input.
   */
  data class ChapterData(
    val title: String,
    val content: String,
    val xhtmlBody: String?
  )

  /**
   * Build an EPUB 3 file from chapter data.
   *
   * @param cacheDir The app's cache directory for temporary file storage
   * @param bookTitle The book title
   * @param author The book author
   * @param chapters List of chapter data
   * @return The generated EPUB file, or null on failure
   */
  fun buildEpub(
    cacheDir: File,
    bookTitle: String,
    author: String,
    chapters: List<ChapterData>
  ): File? {
    /**
     * An empty list returns before any file is opened, so nothing is left behind in cacheDir.
     */
    if (chapters.isEmpty()) {
      Log.e("EpubBuilder", "No chapters provided")
      return null
    }

    /**
     * One random id serves as both the file name and the urn:uuid identifier written into
     * content.opf and toc.ncx, so each call produces a separate file.
     */
    val bookId = UUID.randomUUID().toString()
    val outputFile = File(cacheDir, "$bookId.epub")
    /**
     * Formatted in UTC with a literal Z, to seconds, for dcterms:modified; Locale.US keeps the
     * digits ASCII whatever the device locale is.
     */
    val dateStr = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date())

    try {
      // use closes the stream, which writes the ZIP central directory; the file is only complete
      // after this block ends. setLevel affects deflated entries only.
      ZipOutputStream(BufferedOutputStream(FileOutputStream(outputFile))).use { zos ->
        zos.setLevel(8)

        // 1. mimetype (must be first, stored uncompressed)
        writeStoredEntry(zos, "mimetype", "application/epub+zip")

        // 2. META-INF/container.xml
        writeDeflatedEntry(zos, "META-INF/container.xml", """
          <?xml version="1.0" encoding="UTF-8"?>
          <container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
            <rootfiles>
              <rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/>
            </rootfiles>
          </container>
        """.trimIndent())

        // 3. Generate manifest items and spine
        val manifestItems = StringBuilder()
        // The empty-title fallback is 1-based while ids are 0-based: index 0 gives id chapter0 and
        // label "Chapter 1". The same fallback is repeated in all four chapter loops and must stay
        // identical for the labels to agree.
        val spineItems = StringBuilder()
        chapters.forEachIndexed { index, chapter ->
          val id = "chapter$index"
          val title = chapter.title.ifEmpty { "Chapter ${index + 1}" }
          manifestItems.append("""    <item id="$id" href="$id.xhtml" media-type="application/xhtml+xml" title="${escapeXml(title)}"/>""")
          manifestItems.append('\n')
          spineItems.append("""    <itemref idref="$id"/>""")
          spineItems.append('\n')
        }

        // 4. OEBPS/content.opf
        val opfContent = """
          |<?xml version="1.0" encoding="UTF-8"?>
          |<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="bookid">
          |  <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
          |    <dc:identifier id="bookid">urn:uuid:$bookId</dc:identifier>
          |    <dc:title>${escapeXml(bookTitle)}</dc:title>
          |    <dc:creator>${escapeXml(author.ifEmpty { "Unknown" })}</dc:creator>
          |    <dc:language>zh-CN</dc:language>
          |    <meta property="dcterms:modified">$dateStr</meta>
          |  </metadata>
          |  <manifest>
          |    <item id="ncx" href="toc.ncx" media-type="application/x-dtbncx+xml"/>
          |    <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
          |    <item id="css" href="styles.css" media-type="text/css"/>
          |$manifestItems
          |  </manifest>
          |  <spine toc="ncx">
          |$spineItems
          |  </spine>
          |</package>
        """.trimMargin()
        // Written to the path that container.xml names as full-path; every href inside it resolves
        // relative to OEBPS/.
        writeDeflatedEntry(zos, "OEBPS/content.opf", opfContent)

        // 5. OEBPS/toc.ncx
        val navPoints = StringBuilder()
        // playOrder is 1-based while navpoint ids keep the 0-based index: index 2 gives navpoint2,
        // playOrder 3, src chapter2.xhtml.
        chapters.forEachIndexed { index, chapter ->
          val id = "chapter$index"
          val title = chapter.title.ifEmpty { "Chapter ${index + 1}" }
          navPoints.append("""
            |    <navPoint id="navpoint$index" playOrder="${index + 1}">
            |      <navLabel><text>${escapeXml(title)}</text></navLabel>
            |      <content src="$id.xhtml"/>
            |    </navPoint>
          """.trimMargin())
          // trimMargin drops the leading and trailing blank lines of each navPoint, so this
          // newline is what separates consecutive navPoints.
          navPoints.append('\n')
        }
        // dtb:uid must carry the same urn:uuid as the OPF dc:identifier, so both use bookId.
        val ncxContent = """
          |<?xml version="1.0" encoding="UTF-8"?>
          |<ncx xmlns="http://www.daisy.org/z3986/2005/ncx/" version="2005-1">
          |  <head>
          |    <meta name="dtb:uid" content="urn:uuid:$bookId"/>
          |    <meta name="dtb:depth" content="1"/>
          |    <meta name="dtb:totalPageCount" content="0"/>
          |    <meta name="dtb:maxPageNumber" content="0"/>
          |  </head>
          |  <docTitle>
          |    <text>${escapeXml(bookTitle)}</text>
          |  </docTitle>
          |  <navMap>
          |$navPoints
          |  </navMap>
          |</ncx>
        """.trimMargin()
        writeDeflatedEntry(zos, "OEBPS/toc.ncx", ncxContent)

        // 6. OEBPS/nav.xhtml
        val navItems = StringBuilder()
        // Link targets here must match the manifest hrefs and the entry names written in step 8.
        chapters.forEachIndexed { index, chapter ->
          val id = "chapter$index"
          val title = chapter.title.ifEmpty { "Chapter ${index + 1}" }
          navItems.append("""          <li><a href="$id.xhtml">${escapeXml(title)}</a></li>""")
          navItems.append('\n')
        }
        val navContent = """
          |<?xml version="1.0" encoding="UTF-8"?>
          |<!DOCTYPE html>
          |<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
          |<head>
          |  <title>Table of Contents</title>
          |  <link rel="stylesheet" type="text/css" href="styles.css"/>
          |</head>
          |<body>
          |  <nav epub:type="toc" id="toc">
          |    <h1>Table of Contents</h1>
          |    <ol>
          |$navItems
          |    </ol>
          |  </nav>
          |</body>
          |</html>
        """.trimMargin()
        // This entry is the one the manifest marks with properties="nav".
        writeDeflatedEntry(zos, "OEBPS/nav.xhtml", navContent)

        // 7. OEBPS/styles.css
        val cssContent = """
          |
          |body {
          |  font-family: "SimSun", "宋体", -apple-system, BlinkMacSystemFont, sans-serif;
          |  font-size: 1em;
          |  line-height: 1.8;
          |  padding: 0 1em;
          |  margin: 0;
          |}
          |
          |h1 {
          |  text-align: center;
          |  font-size: 1.5em;
          |  font-weight: bold;
          |  margin: 1em 0;
          |}
          |
          |p {
          |  text-indent: 2em;
          |  margin: 0.5em 0;
          |}
          |
          |nav#toc ol {
          |  list-style-type: none;
          |  padding-left: 0;
          |}
          |
          |nav#toc li {
          |  margin: 0.5em 0;
          |}
          |
          |/* 章末：本章讨论 + 作者有话说 */
          |.yr-chapter-end {
          |  margin-top: 2.5em;
          |  padding-top: 1.5em;
          |  border-top: 1px solid #D4B89A;
          |}
          |
          |.yr-discuss-header {
          |  display: flex;
          |  align-items: center;
          |  justify-content: space-between;
          |  padding: 10px 14px;
          |  background: #EDE3D5;
          |  border-radius: 10px;
          |  margin-bottom: 12px;
          |  cursor: pointer;
          |  -webkit-tap-highlight-color: transparent;
          |}
          |
          |.yr-discuss-title {
          |  font-size: 1em;
          |  font-weight: bold;
          |  color: #3C2415;
          |}
          |
          |.yr-discuss-right {
          |  display: flex;
          |  align-items: center;
          |  gap: 4px;
          |}
          |
          |.yr-discuss-count {
          |  font-size: 0.8em;
          |  color: #8B6F47;
          |}
          |
          |.yr-discuss-arrow {
          |  font-size: 0.9em;
          |  color: #8B6F47;
          |}
          |
          |.yr-comment-card {
          |  padding: 10px 12px;
          |  margin-bottom: 8px;
          |  background: rgba(0,0,0,0.04);
          |  border-radius: 8px;
          |}
          |
          |.yr-comment-user {
          |  display: flex;
          |  align-items: center;
          |  margin-bottom: 6px;
          |}
          |
          |.yr-comment-avatar {
          |  width: 28px;
          |  height: 28px;
          |  border-radius: 50%;
          |  background: #D4B89A;
          |  margin-right: 8px;
          |  display: inline-flex;
          |  align-items: center;
          |  justify-content: center;
          |  font-size: 14px;
          |  color: #5A3C2B;
          |}
          |
          |.yr-comment-name {
          |  font-size: 0.9em;
          |  font-weight: 500;
          |  color: #3C2415;
          |}
          |
          |.yr-comment-text {
          |  font-size: 0.88em;
          |  color: #5A3C2B;
          |  text-indent: 0;
          |  line-height: 1.5;
          |  display: -webkit-box;
          |  -webkit-line-clamp: 3;
          |  -webkit-box-orient: vertical;
          |  overflow: hidden;
          |  margin: 0;
          |}
          |
          |.yr-author-section {
          |  margin-top: 20px;
          |}
          |
          |.yr-author-header {
          |  display: flex;
          |  align-items: center;
          |  margin-bottom: 10px;
          |}
          |
          |.yr-author-avatar {
          |  width: 32px;
          |  height: 32px;
          |  border-radius: 50%;
          |  background: #C4A97D;
          |  margin-right: 10px;
          |  display: inline-flex;
          |  align-items: center;
          |  justify-content: center;
          |  font-size: 16px;
          |  color: #FFF;
          |}
          |
          |.yr-author-name {
          |  font-size: 0.95em;
          |  font-weight: 600;
          |  color: #3C2415;
          |}
          |
          |.yr-author-label {
          |  font-size: 0.75em;
          |  color: #8B6F47;
          |  margin-left: 6px;
          |}
          |
          |.yr-author-content {
          |  font-size: 0.88em;
          |  color: #5A3C2B;
          |  line-height: 1.7;
          |  text-indent: 0;
          |  margin: 0;
          |}
          |
        """.trimMargin()
        // The yr- class rules here style the markup that buildDiscussionHtml appends to every
        // chapter.
        writeDeflatedEntry(zos, "OEBPS/styles.css", cssContent)

        // 8. OEBPS/chapter{N}.xhtml
        chapters.forEachIndexed { index, chapter ->
          val id = "chapter$index"
          // Same fallback as the manifest, NCX and nav loops, so the h1 and title match the table
          // of contents.
          val chapterTitle = chapter.title.ifEmpty { "Chapter ${index + 1}" }

          // Computed before templating because it is inserted by text replacement rather than
          // string interpolation.
          val chapterContent = buildChapterBody(chapter)

          // The body is substituted after trimMargin so that chapter lines are never processed as
          // margin lines; a body line starting with spaces and a pipe would otherwise lose that
          // prefix.
          val xhtml = """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE html>
            |<html xmlns="http://www.w3.org/1999/xhtml">
            |<head>
            |  <title>${escapeXml(chapterTitle)}</title>
            |  <link rel="stylesheet" type="text/css" href="styles.css"/>
            |</head>
            |<body>
            |  <h1>${escapeXml(chapterTitle)}</h1>
            |__CHAPTER_CONTENT__
            |</body>
            |</html>
          """.trimMargin().replace("__CHAPTER_CONTENT__", chapterContent)
          // The entry name must equal the href given in the manifest for this id.
          writeDeflatedEntry(zos, "OEBPS/$id.xhtml", xhtml)
        }
      }

      // outputFile.length() is read after use has closed the stream, so it reports the finished
      // archive size.
      Log.d("EpubBuilder", "EPUB created: ${outputFile.absolutePath} (${outputFile.length()} bytes)")
      return outputFile

    } catch (e: Exception) {
      Log.e("EpubBuilder", "Failed to build EPUB", e)
      // Removes whatever part of the archive was written, so a failed build leaves no unreadable
      // .epub in the cache.
      outputFile.delete()
      return null
    }
  }

  // ── Private helpers ───────────────────────────────────────────────────────

  /**
   * Build chapter body content.
   * Preserves data-pid attributes from xhtmlBody when available,
   * falling back to plain text paragraphs when xhtmlBody is empty.
   * The chapter-end discussion block is appended in both cases.
   */
  private fun buildChapterBody(chapter: ChapterData): String {
    val sb = StringBuilder()

    // Chooses the markup branch only for a non-null, non-empty xhtmlBody; null or "" falls back to
    // the plain content text.
    if (!chapter.xhtmlBody.isNullOrEmpty()) {
      // The lazy match ends each paragraph at the first closing tag. IGNORE_CASE accepts <P>,
      // DOT_MATCHES_ALL lets paragraphs span lines, and \b keeps tags such as <pre> from matching.
      val pRegex = Regex("""<p\b([^>]*)>(.*?)</p>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
      // Only p elements are carried over; any text or elements between them in xhtmlBody are
      // dropped.
      pRegex.findAll(chapter.xhtmlBody).forEach { match ->
        val attrs = match.groupValues[1]
        val innerContent = match.groupValues[2]
        // Every attribute except data-pid is discarded: attrs ` class="x" data-pid="12"` becomes `
        // data-pid="12"`.
        val pidAttr = extractPidAttribute(attrs)
        sb.append("    <p$pidAttr>")
        // Copied without escaping because it is already markup from xhtmlBody.
        sb.append(innerContent)
        sb.append("</p>\n")
      }
    } else {
      // Paragraphs are separated by blank lines. "A\n\nB\n\n\nC" splits into "A", "B" and "\nC",
      // which trims to "C". A single newline stays inside its paragraph.
      chapter.content
        .split("\n\n")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .forEach { paragraph ->
          sb.append("    <p>")
          // Escaped here, unlike the markup branch, because this text is plain.
          sb.append(escapeXml(paragraph))
          sb.append("</p>\n")
        }
    }

    // Appended in both branches, even when no paragraph was produced.
    sb.append(buildDiscussionHtml())
    return sb.toString()
  }

  /**
   * Returns the same fixed markup on every call and uses no chapter data. The discussion count is
   * always the literal zero text, and the author paragraph is always empty.
   */
  private fun buildDiscussionHtml(): String {
    val sb = StringBuilder()
    sb.append("""    <div class="yr-chapter-end">""")
    sb.append('\n')
    sb.append("""      <div class="yr-discuss-header">""")
    sb.append('\n')
    sb.append("""        <span class="yr-discuss-title">本章讨论</span>""")
    sb.append('\n')
    sb.append("""        <span class="yr-discuss-right">""")
    sb.append('\n')
    sb.append("""          <span class="yr-discuss-count">0条讨论</span>""")
    sb.append('\n')
    sb.append("""          <span class="yr-discuss-arrow">›</span>""")
    sb.append('\n')
    sb.append("""        </span>""")
    sb.append('\n')
    sb.append("""      </div>""")
    sb.append('\n')
    sb.append("""      <div class="yr-author-section">""")
    sb.append('\n')
    sb.append("""        <div class="yr-author-header">""")
    sb.append('\n')
    sb.append("""          <span class="yr-author-avatar">✎</span>""")
    sb.append('\n')
    sb.append("""          <span class="yr-author-name">作者</span>""")
    sb.append('\n')
    sb.append("""          <span class="yr-author-label">作者有话说</span>""")
    sb.append('\n')
    sb.append("""        </div>""")
    sb.append('\n')
    // Left empty; the yr-author-content rule sets its text-indent to 0 so any filled-in text would
    // not pick up the 2em paragraph indent.
    sb.append("""        <p class="yr-author-content"></p>""")
    sb.append('\n')
    sb.append("""      </div>""")
    sb.append('\n')
    // No trailing newline; the chapter template supplies the line break after the inserted body.
    sb.append("""    </div>""")
    return sb.toString()
  }

  /**
   * Returns a string with a leading space, so it can follow "<p" directly. With no match it
   * returns "", giving a bare "<p>". Only the first double-quoted data-pid value is recognised.
   */
  private fun extractPidAttribute(attrs: String): String {
    val pidMatch = Regex("""data-pid="([^"]+)"""").find(attrs) ?: return ""
    return " data-pid=\"${pidMatch.groupValues[1]}\""
  }

  /**
   * & is replaced first so that the entities added by later steps are not escaped again: "a<b"
   * becomes "a&lt;b", not "a&amp;lt;b".
   */
  private fun escapeXml(text: String): String {
    return text
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;")
  }

  /**
   * A plain ZipEntry uses the stream's default DEFLATED method, and ZipOutputStream fills in the
   * CRC and sizes itself when the entry is closed.
   */
  private fun writeDeflatedEntry(zip: ZipOutputStream, name: String, content: String) {
    zip.putNextEntry(ZipEntry(name))
    zip.write(content.toByteArray(Charsets.UTF_8))
    zip.closeEntry()
  }

  /**
   * For a STORED entry, ZipOutputStream needs size, compressedSize and crc set before putNextEntry
   * and throws ZipException otherwise. That is why the bytes are encoded and checksummed first.
   */
  private fun writeStoredEntry(zip: ZipOutputStream, name: String, content: String) {
    val data = content.toByteArray(Charsets.UTF_8)
    val crc = CRC32().apply { update(data) }
    val entry = ZipEntry(name).apply {
      method = ZipEntry.STORED
      size = data.size.toLong()
      compressedSize = data.size.toLong()
      this.crc = crc.value
    }
    zip.putNextEntry(entry)
    zip.write(data)
    zip.closeEntry()
  }
}
