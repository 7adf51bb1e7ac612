// Stand-in for Readium's EpubNavigatorFragment: shows the publication one reading-order resource per page in a
// plain view, keeps the submitted preferences, the decorations per group, the user's selection, the current
// locator and the scripts run in the page (no script engine: a script answers null).
package org.readium.r2.navigator.epub

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.SelectableNavigator
import org.readium.r2.navigator.Selection
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.ReadError

class EpubNavigatorFragment internal constructor(
  private val publication: Publication,
  initialLocator: Locator?,
  initialPreferences: EpubPreferences,
  private val listener: Listener?,
) : Fragment(), SelectableNavigator, DecorableNavigator {

  interface Listener {
    fun onExternalLinkActivated(url: AbsoluteUrl)
    fun onResourceLoadFailed(href: Url, error: ReadError)
  }

  interface PaginationListener {
    fun onPageLoaded()
  }

  class Configuration

  /** What the navigator kept: the last preferences, decorations by group, the selection the user made, the scripts run. */
  var preferences: EpubPreferences = initialPreferences
    private set
  val decorations = mutableMapOf<String, List<Decoration>>()
  var selection: Selection? = null
  val evaluatedScripts = mutableListOf<String>()

  private val locator = MutableStateFlow(initialLocator ?: Locator(publication.readingOrder.first().href))
  val currentLocator: StateFlow<Locator> = locator

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    val page = FrameLayout(inflater.context)
    go(locator.value)
    return page
  }

  fun submitPreferences(preferences: EpubPreferences) {
    this.preferences = preferences
  }

  fun goForward(): Boolean = step(1)

  fun goBackward(): Boolean = step(-1)

  private fun step(by: Int): Boolean {
    val link = publication.readingOrder.getOrNull(index(locator.value) + by) ?: return false
    return go(Locator(link.href))
  }

  private fun index(target: Locator) = publication.readingOrder.indexOfFirst { it.href == target.href }

  /** Shows the resource of [target]; a resource missing from the publication is reported to the listener. */
  fun go(target: Locator): Boolean {
    val i = index(target)
    if (i < 0) return false
    val link = publication.readingOrder[i]
    if (publication.read(link) == null) {
      listener?.onResourceLoadFailed(link.href, ReadError("Resource not found: ${link.href}"))
      return false
    }
    val progression = target.locations.progression ?: 0.0
    val total = publication.readingOrder.size
    locator.value = target.copy(locations = Locator.Locations(progression, i + 1, (i + progression) / total))
    // A renderer reports the page loaded after its view is in place.
    Handler(Looper.getMainLooper()).post { (listener as? PaginationListener)?.onPageLoaded() }
    return true
  }

  suspend fun evaluateJavascript(script: String): String? {
    evaluatedScripts += script
    return null
  }

  override suspend fun currentSelection(): Selection? = selection

  override fun clearSelection() {
    selection = null
  }

  override suspend fun applyDecorations(decorations: List<Decoration>, group: String) {
    this.decorations[group] = decorations
  }
}
