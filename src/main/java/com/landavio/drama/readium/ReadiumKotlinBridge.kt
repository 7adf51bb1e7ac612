package com.landavio.drama.readium

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.getOrElse
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser

/**
 * Opens one EPUB with Readium and keeps what the reader view needs of it: the publication, its
 * title and page count, the navigator factory and the user's highlights. Selection, progress,
 * highlights and closing go to [listener]; loading reports to the BridgeListener.
 */
class ReadiumKotlinBridge(private val context: Context) {

  interface BridgeListener {
    fun onBridgeLoaded(bridge: ReadiumKotlinBridge)
    fun onBridgeError(error: String)
  }

  interface Listener {
    fun onSelectionChanged(payload: WritableMap)
    fun onProgressChanged(progress: Double, currentPage: Int, totalPages: Int)
    fun onHighlightCreated(payload: WritableMap)
    fun onPublicationClosed()
  }

  /** A highlight as JS made it: the locator's JSON keys and a CSS colour. */
  class Highlight(val id: String, val locator: Map<String, Any>, val colorCss: String) {
    fun payload(): WritableMap = Arguments.createMap().apply {
      putString("id", id)
      putString("tintHex", colorCss)
      putString("locatorJSON", JSONObject(locator).toString())
    }
  }

  companion object {
    /** The onSelectionChanged payload of a selection, or of none. */
    fun selectionPayload(selection: Locator?): WritableMap = Arguments.createMap().apply {
      putBoolean("hasSelection", selection != null)
      if (selection != null) {
        putString("text", selection.text.highlight ?: "")
        putString("locatorJSON", selection.toJSON().toString())
      }
    }
  }

  private var bridgeListener: BridgeListener? = null
  var listener: Listener? = null
  var publication: Publication? = null
    private set
  var navigatorFactory: EpubNavigatorFactory? = null
    private set
  val bookTitle: String? get() = publication?.metadata?.title
  // One page per reading-order resource
  val totalPages: Int get() = publication?.readingOrder?.size ?: 0
  val richAnnotationGroup = "highlights"
  val highlights = mutableListOf<Highlight>()

  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var pollingJob: Job? = null

  fun setListener(listener: BridgeListener) {
    bridgeListener = listener
  }

  suspend fun loadPublication(file: File): Boolean {
    val httpClient = DefaultHttpClient()
    val assetRetriever = AssetRetriever(context.contentResolver, httpClient)
    val asset = assetRetriever.retrieve(file).getOrElse { return fail(it.toString()) }
    val opener = PublicationOpener(DefaultPublicationParser(context, httpClient, assetRetriever, null))
    val pub = opener.open(asset, allowUserInteraction = false).getOrElse { return fail(it.toString()) }
    publication = pub
    navigatorFactory = EpubNavigatorFactory(pub)
    bridgeListener?.onBridgeLoaded(this)
    return true
  }

  private fun fail(error: String): Boolean {
    bridgeListener?.onBridgeError(error)
    return false
  }

  /**
   * Every 200 ms, reports a changed selection and a changed position of the navigator. Starting
   * again replaces the running poll.
   */
  fun startSelectionPolling(navigator: EpubNavigatorFragment) {
    stopSelectionPolling()
    pollingJob = scope.launch {
      var lastSelection: Locator? = null
      var lastLocator: Locator? = null
      while (true) {
        val selection = navigator.currentSelection()?.locator
        if (selection != lastSelection) {
          lastSelection = selection
          listener?.onSelectionChanged(selectionPayload(selection))
        }
        val locator = navigator.currentLocator.value
        if (locator != lastLocator) {
          lastLocator = locator
          reportProgress(locator)
        }
        delay(200)
      }
    }
  }

  fun stopSelectionPolling() {
    pollingJob?.cancel()
    pollingJob = null
  }

  fun reportProgress(locator: Locator) {
    listener?.onProgressChanged(locator.locations.totalProgression ?: 0.0, locator.locations.position ?: 1, totalPages)
  }

  /** Keeps a highlight and tells the listener; a locator Readium cannot read is refused with null. */
  fun addHighlight(locator: Map<String, Any>, colorCss: String): String? {
    Locator.fromJSON(JSONObject(locator)) ?: return null
    val highlight = Highlight(UUID.randomUUID().toString(), locator, colorCss)
    highlights += highlight
    listener?.onHighlightCreated(highlight.payload())
    return highlight.id
  }

  fun removeHighlight(id: String) {
    highlights.removeAll { it.id == id }
  }

  fun clearHighlights() {
    highlights.clear()
  }

  fun close() {
    scope.cancel()
    publication?.close()
    publication = null
    listener?.onPublicationClosed()
  }
}
