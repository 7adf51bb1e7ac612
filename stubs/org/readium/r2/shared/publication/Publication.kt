// Stand-in for Readium's Publication, Metadata, Link and Locator: an opened EPUB (title, reading order,
// its ZIP container) and a position in it with its JSON form.
package org.readium.r2.shared.publication

import java.util.zip.ZipFile
import org.json.JSONObject
import org.readium.r2.shared.util.Url

class Publication internal constructor(val metadata: Metadata, val readingOrder: List<Link>, private val container: ZipFile) {
  internal fun read(link: Link): ByteArray? =
    container.getEntry(link.href.toString())?.let { e -> container.getInputStream(e).use { it.readBytes() } }

  fun close() = container.close()
}

class Metadata(val title: String?)

class Link(val href: Url)

data class Locator(val href: Url, val locations: Locations = Locations(), val text: Text = Text()) {
  data class Locations(val progression: Double? = null, val position: Int? = null, val totalProgression: Double? = null)
  data class Text(val before: String? = null, val highlight: String? = null, val after: String? = null)

  fun toJSON(): JSONObject = JSONObject()
    .put("href", href.toString())
    .put("locations", JSONObject().putOpt("progression", locations.progression)
      .putOpt("position", locations.position).putOpt("totalProgression", locations.totalProgression))
    .put("text", JSONObject().putOpt("before", text.before).putOpt("highlight", text.highlight).putOpt("after", text.after))

  companion object {
    fun fromJSON(json: JSONObject?): Locator? {
      val href = json?.optString("href")?.takeIf { it.isNotEmpty() } ?: return null
      val l = json.optJSONObject("locations")
      val t = json.optJSONObject("text")
      // Numbers are taken only when org.json already holds them as the exact type, so an integer
      // progression such as 0 or 1 becomes null here, unlike Readium, which reads it as a double.
      return Locator(Url(href),
        Locations(l?.opt("progression") as? Double, l?.opt("position") as? Int, l?.opt("totalProgression") as? Double),
        Text(t?.opt("before") as? String, t?.opt("highlight") as? String, t?.opt("after") as? String))
    }
  }
}
