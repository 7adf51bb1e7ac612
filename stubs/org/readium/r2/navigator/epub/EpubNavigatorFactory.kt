// Stand-in for Readium's EpubNavigatorFactory: a fragment factory that makes the navigator for a publication.
package org.readium.r2.navigator.epub

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFactory(private val publication: Publication) {
  /**
   * The configuration is ignored here, while Readium's factory passes it to the fragment.
   */
  fun createFragmentFactory(
    initialLocator: Locator?,
    initialPreferences: EpubPreferences,
    listener: EpubNavigatorFragment.Listener?,
    configuration: EpubNavigatorFragment.Configuration,
  ): FragmentFactory = object : FragmentFactory() {
    override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
      if (className == EpubNavigatorFragment::class.java.name) EpubNavigatorFragment(publication, initialLocator, initialPreferences, listener)
      else super.instantiate(classLoader, className)
  }
}
