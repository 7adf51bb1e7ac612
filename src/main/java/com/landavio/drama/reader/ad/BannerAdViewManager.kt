/*
 * Registers BannerAdView with React Native and maps its adWidth and codeId props onto the view.
 * Each prop change starts a reload through the view's setters, onAfterUpdateTransaction starts a
 * load only when the view is idle, and onBannerAdReady and onBannerAdClosed are exported as
 * bubbling events.
 */
package com.landavio.drama.reader.ad

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class BannerAdViewManager : SimpleViewManager<BannerAdView>() {

  override fun getName(): String = "BannerAdView"

  override fun createViewInstance(reactContext: ThemedReactContext): BannerAdView {
    return BannerAdView(reactContext)
  }

  @ReactProp(defaultFloat = DEFAULT_WIDTH_DP, name = "adWidth")
  fun setAdWidth(view: BannerAdView, width: Float) {
    // Height keeps the 300:45 ratio, so for example a width of 320 gives 48.
    val height = width * DEFAULT_HEIGHT_DP / DEFAULT_WIDTH_DP
    view.setAdSize(width, height)
  }

  @ReactProp(name = "codeId")
  fun setCodeId(view: BannerAdView, codeId: String?) {
    view.setSlotId(codeId)
  }

  override fun onAfterUpdateTransaction(view: BannerAdView) {
    super.onAfterUpdateTransaction(view)
    // Start a load after a prop commit if none is in flight and nothing is on screen.
    view.loadIfIdle()
  }

  /**
   * Each event keeps the same name as its bubbled JS prop.
   */
  override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> = mapOf(
    "onBannerAdReady" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onBannerAdReady")),
    "onBannerAdClosed" to mapOf("phasedRegistrationNames" to mapOf("bubbled" to "onBannerAdClosed")),
  )

  companion object {
    private const val DEFAULT_WIDTH_DP = 300f
    private const val DEFAULT_HEIGHT_DP = 45f
  }
}
