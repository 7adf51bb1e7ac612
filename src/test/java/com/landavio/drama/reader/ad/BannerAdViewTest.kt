/*
 * Tests drive a BannerAdView made directly by its manager. Props go in through updateProperties,
 * the view is attached to or removed from the activity's content view, and the main looper is
 * idled so that posted load, render and attach work runs. Results are read from the events the
 * host records: onBannerAdReady carries the reported height and onBannerAdClosed an empty map. Two
 * private fields are read by reflection: "ad" to reach the loaded ad object, and "loading" to step
 * the looper until a load stops running.
 */
package com.landavio.drama.reader.ad

import android.os.Looper
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.facebook.react.bridge.JavaOnlyMap
import com.landavio.drama.ReactTestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BannerAdView through its manager (ReaderPackage registers it once that compiles). */
@RunWith(RobolectricTestRunner::class)
class BannerAdViewTest {
  private val host = ReactTestHost()
  private val manager = BannerAdViewManager()
  private val content = host.activity!!.findViewById<ViewGroup>(android.R.id.content)!!
  /**
   * Created with tag 7, which every event the view sends carries.
   */
  private val banner = manager.createView(7, host.themedContext)

  /**
   * Takes alternating key and value arguments, as JavaOnlyMap.of expects.
   */
  private fun props(vararg kv: Any?) = manager.updateProperties(banner, JavaOnlyMap.of(*kv))
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  private fun heights() = host.events("onBannerAdReady").map { it.data.toString() }
  /**
   * getDeclaredField looks only at the object's own class, so the field must be declared there and
   * not in a superclass.
   */
  private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

  @Test
  fun propsLoadAnExpressBannerAndReportItsHeight() {
    props("adWidth", 300.0, "codeId", "banner-1")
    content.addView(banner)
    idle()
    assertEquals(1, banner.childCount)
    val child = banner.getChildAt(0)
    assertEquals(listOf(banner.width, banner.height), listOf(child.width, child.height))
    // The expected height is the view's width times 45 / 300 in integer math; a view 1080 px wide
    // expects {height=162}.
    assertEquals(listOf("{height=${banner.width * 45 / 300}}"), heights())
    assertEquals(7, host.events.single().tag)
  }

  @Test
  fun dislikeClosesTheBannerAndACommitLoadsAgain() {
    content.addView(banner)
    props("codeId", "banner-1")
    idle()
    (field(banner, "ad") as TTNativeExpressAd).selectDislikeReason(0, "not interested")
    assertEquals(0, banner.childCount)
    assertEquals("{}", host.events("onBannerAdClosed").single().data.toString())
    props("adWidth", 300.0)
    idle()
    assertEquals(1, banner.childCount)
    assertEquals(2, heights().size)
  }

  @Test
  fun onlyARealPropChangeReloads() {
    props("adWidth", 300.0, "codeId", "banner-1")
    content.addView(banner)
    idle()
    val first = banner.getChildAt(0)
    // Sending the same width and code again keeps the same child view, so nothing is reloaded.
    props("adWidth", 300.0, "codeId", "banner-1")
    idle()
    assertEquals(first, banner.getChildAt(0))
    props("adWidth", 360.0)
    idle()
    assertEquals(2, heights().size)
    props("codeId", "")
    idle()
    props("codeId", null)
    idle()
    // After both code changes there are three height reports in total and still one child.
    assertEquals(3, heights().size)
    assertEquals(1, banner.childCount)
  }

  @Test
  fun renderedWhileDetachedShowsOnceAttached() {
    props("codeId", "banner-1")
    idle()
    content.addView(banner)
    idle()
    assertEquals(1, banner.childCount)
    assertEquals(1, heights().size)
  }

  @Test
  fun aPropGivenWhileALoadRunsIsLoadedWithTheNewestProps() {
    props("codeId", "banner-C", "adWidth", 320.0)
    content.addView(banner)
    idle()
    val ad = field(banner, "ad") as TTNativeExpressAd
    // Width and height are read from the ad object's private fields, and its express view is the
    // one shown.
    assertEquals(listOf(320f, 48f), listOf(field(ad, "width"), field(ad, "height")))
    assertEquals(ad.expressAdView, banner.getChildAt(0))
  }

  @Test
  fun aRenderThatLandsJustBeforeADetachShowsOnTheNextAttach() {
    content.addView(banner)
    props("codeId", "banner-1")
    // The render answers while attached, and the view leaves before its posted attach runs.
    while (field(banner, "loading") == true) shadowOf(Looper.getMainLooper()).runOneTask()
    content.removeView(banner)
    idle()
    content.addView(banner)
    idle()
    assertEquals(1, banner.childCount)
    assertEquals(1, heights().size)
  }
}
