// Stand-in for Readium's PublicationOpener: opens an EPUB asset, reading its container, package title and spine.
package org.readium.r2.streamer

import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.data.ReadError
import org.readium.r2.streamer.parser.DefaultPublicationParser
import org.w3c.dom.Element

class PublicationOpener(parser: DefaultPublicationParser) {
  /**
   * Only a ZIP-based EPUB is handled, and allowUserInteraction and the parser are ignored, unlike
   * Readium, whose opener hands the asset to its parsers, which also cover formats such as PDF.
   */
  suspend fun open(asset: Asset, allowUserInteraction: Boolean): Try<Publication, ReadError> {
    val zip = try { ZipFile(asset.file) } catch (e: Exception) { return Try.Failure(ReadError("Not an EPUB: ${e.message}")) }
    return try {
      fun xml(name: String) = zip.getInputStream(zip.getEntry(name) ?: error("$name is missing")).use {
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(it)
      }
      fun elements(doc: org.w3c.dom.Document, name: String) = doc.getElementsByTagNameNS("*", name).let { l -> (0 until l.length).map { l.item(it) as Element } }
      val opfPath = elements(xml("META-INF/container.xml"), "rootfile").first().getAttribute("full-path")
      val opf = xml(opfPath)
      val base = opfPath.substringBeforeLast('/', "").let { if (it.isEmpty()) it else "$it/" }
      val hrefs = elements(opf, "item").associate { it.getAttribute("id") to it.getAttribute("href") }
      val readingOrder = elements(opf, "itemref").mapNotNull { hrefs[it.getAttribute("idref")] }.map { Link(Url(base + it)) }
      Try.Success(Publication(Metadata(elements(opf, "title").firstOrNull()?.textContent), readingOrder, zip))
    } catch (e: Exception) {
      zip.close()
      Try.Failure(ReadError("Invalid EPUB: ${e.message}"))
    }
  }
}
