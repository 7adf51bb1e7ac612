package com.landavio.drama.readium

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import java.io.File
import org.readium.r2.navigator.epub.EpubNavigatorFragment

internal suspend fun loadPublicationFromUrl(
    view: YoursReadiumView,
    url: String,
    ctx: FragmentActivity
) {
    val file: File = if (url.startsWith("asset://")) {
        val assetName = url.removePrefix("asset://")
        val target = File(view.context.cacheDir, assetName.substringAfterLast("/"))
        runCatching { view.context.assets.open(assetName) }.getOrNull()?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
        target
    } else {
        File(url)
    }

    if (!file.exists()) {
        Log.e(view.TAG, "EPUB file not found: ${file.absolutePath}")
        return
    }

    val bridge = ReadiumKotlinBridge(view.context)
    // When the bridge reports that it has loaded, the listener stores it on the view, sets
    // bridgeLoaded and forwards a metadata event with the title and totalPages.
    bridge.setListener(object : ReadiumKotlinBridge.BridgeListener {
        override fun onBridgeLoaded(bridge: ReadiumKotlinBridge) {
            view.bridge = bridge
            view.bridgeLoaded = true
            Log.d(view.TAG, "Bridge loaded, ready for operations")
            view.forwardEvent(mapOf(
                "type" to "metadata",
                "data" to mapOf(
                    "title" to bridge.bookTitle,
                    "totalPages" to bridge.totalPages
                )
            ))
        }
        override fun onBridgeError(error: String) {
            Log.e(view.TAG, "Bridge error: $error")
        }
    })

    val loaded = bridge.loadPublication(file)
    if (!loaded) {
        Log.e(view.TAG, "Failed to load publication from file: $url")
        return
    }

    // This runs only after a successful load, so a failed load leaves the current navigator in
    // place.
    view.removeNavigatorFragment()

    view.bridge = bridge
    Log.d(view.TAG, "Bridge loaded from file, publication=${bridge.bookTitle}, chapters=${bridge.totalPages}")

    // Wait for layout before adding fragment
    view.waitForLayout()

    val factory = bridge.navigatorFactory?.createFragmentFactory(
        initialLocator = null,
        initialPreferences = view.preferences(),
        listener = view.boundaryListener,
        configuration = EpubNavigatorFragment.Configuration()
    )
    if (factory == null) {
        Log.e(view.TAG, "Failed to create fragment factory")
        return
    }

    Log.d(view.TAG, "Fragment factory created from file, adding fragment to container id=${view.id}, w=${view.width}, h=${view.height}")

    // The factory must be set before the transaction, because the manager creates the fragment
    // from its class through this factory. The synchronous commit lets findFragmentByTag find the
    // fragment right away.
    ctx.supportFragmentManager.fragmentFactory = factory
    ctx.supportFragmentManager.beginTransaction().apply {
        add(view.id, EpubNavigatorFragment::class.java, Bundle(), view.fragmentTag)
        commitNowAllowingStateLoss()
    }

    view.navigatorFragment = ctx.supportFragmentManager.findFragmentByTag(view.fragmentTag) as? EpubNavigatorFragment

    view.navigatorAttached = true
    view.isLoading = false

    // After the current frame, the fragment view is forced to the container's exact size. This is
    // skipped while the container still has a zero width or height.
    view.post {
        view.navigatorFragment?.view?.let { fv ->
            val w = view.width
            val h = view.height
            if (w > 0 && h > 0) {
                fv.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
                )
                fv.layout(0, 0, fv.measuredWidth, fv.measuredHeight)
                Log.d(view.TAG, "Forced fragment view layout from file: ${fv.width}x${fv.height}")
            }
        }
    }

    Log.d(view.TAG, "Navigator fragment added from file, navigator=${view.navigatorFragment}, isAdded=${view.navigatorFragment?.isAdded}")

    // Selection polling starts only when the view is active and the tagged fragment was found.
    if (view.isActive) view.navigatorFragment?.let { bridge.startSelectionPolling(it) }

    view.applyDecorations()

    view.postDelayed({ view.logDiagnostics() }, 1000)

    Log.d(view.TAG, "Navigator fragment added from file: $url")
}
