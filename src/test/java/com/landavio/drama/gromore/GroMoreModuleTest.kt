/*
 * Tests GroMoreModule's reward video flow, and one FeedExpressAdHandler case, on the main looper.
 * Load resolves at once and posts its work, so ad events and readiness appear only after idle.
 * Show sends its event sequence during idle and a close after a further delay. The close clears
 * readiness unless a new load arrived after willClose. adEvents reads the onGroMoreAdEvent device
 * events, whose payload has an event name, an adType and a data map; data() gives the data of the
 * newest event with a given name as a string.
 */
package com.landavio.drama.gromore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.landavio.drama.ReactTestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroMoreModuleTest {
  private val host = ReactTestHost()
  private val module = host.modules.getValue("GroMore") as GroMoreModule

  /**
   * Runs the call with a new promise and returns it, so value or code can be read afterwards.
   */
  private fun call(f: (PromiseImpl) -> Unit) = PromiseImpl().also(f)
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
  private fun adEvents() = host.events("onGroMoreAdEvent").map { it.data as ReadableMap }
  private fun names() = adEvents().map { it.getString("event") }
  private fun data(event: String) = adEvents().last { it.getString("event") == event }.getMap("data").toString()
  /**
   * Loads, idles so the ad is cached, shows, then gives 200 ms so the delayed close arrives; both
   * promises are discarded.
   */
  private fun loadAndShow(options: ReadableMap?) {
    module.loadRewardVideoAd(options, PromiseImpl())
    idle()
    call { module.showRewardVideoAd(it) }
    idle(200)
  }

  @Test
  fun loadResolvesThenReportsLoadAndCache() {
    val p = call { module.loadRewardVideoAd(JavaOnlyMap.of("slotId", "s1"), it) }
    // The promise resolves before any ad event is sent: those are posted, and the list stays empty
    // until idle.
    assertEquals("{success=true, message=广告加载中}", p.value.toString())
    assertEquals(emptyList<String>(), names())
    idle()
    assertEquals(listOf("loadSuccess", "downloadVideo"), names())
    assertEquals("rewardVideo", adEvents()[0].getString("adType"))
  }

  @Test
  fun readyOnlyOnceCached() {
    assertEquals(false, call { module.isRewardVideoAdReady(it) }.value)
    module.loadRewardVideoAd(null, PromiseImpl())
    // Still false right after the call, because ready means the posted load has cached the ad, not
    // that a load was requested.
    assertEquals(false, call { module.isRewardVideoAdReady(it) }.value)
    idle()
    assertEquals(true, call { module.isRewardVideoAdReady(it) }.value)
  }

  @Test
  fun showResolvesAndSendsInteractionEventsThenClose() {
    module.loadRewardVideoAd(JavaOnlyMap.of("rewardName", "coin", "rewardAmount", 5), PromiseImpl())
    idle()
    // Cleared so names() lists only the events of the show.
    host.events.clear()
    val p = call { module.showRewardVideoAd(it) }
    idle()
    assertEquals("{success=true}", p.value.toString())
    assertEquals(listOf("willVisible", "show", "click", "playFinish", "skip", "willClose"), names())
    // playFinish carries the reward options given at load.
    assertEquals("{rewardName=coin, rewardAmount=5}", data("playFinish"))
    // close comes a while after willClose; 200 ms of looper time brings it.
    idle(200)
    assertEquals("close", names().last())
  }

  @Test
  fun splashIsNotSupported() {
    assertEquals(false, call { module.isSplashAdReady(it) }.value)
    assertEquals("NOT_SUPPORTED", call { module.loadSplashAd("s", "a", it) }.code)
    assertEquals("NOT_SUPPORTED", call { module.showSplashAd(it) }.code)
  }

  @Test
  fun optionRules() {
    // Reward rules: a blank or null rewardName becomes goldCoin; a numeric string amount is parsed
    // ("50" gives 50); a non-numeric one ("abc"), or no options at all, falls back to 100.
    loadAndShow(JavaOnlyMap.of("rewardAmount", "50", "rewardName", ""))
    assertEquals("{rewardName=goldCoin, rewardAmount=50}", data("playFinish"))
    loadAndShow(JavaOnlyMap.of("rewardAmount", "abc", "rewardName", null))
    assertEquals("{rewardName=goldCoin, rewardAmount=100}", data("playFinish"))
    loadAndShow(null)
    assertEquals("{rewardName=goldCoin, rewardAmount=100}", data("playFinish"))
  }

  @Test
  fun rejectPaths() {
    val p = call { module.showRewardVideoAd(it) }
    idle()
    assertEquals("NOT_READY", p.code)
    // A host without an Activity rejects both load and show with NO_ACTIVITY, with no idle needed
    // before the code is read.
    val noActivity = ReactTestHost(withActivity = false).modules.getValue("GroMore") as GroMoreModule
    assertEquals("NO_ACTIVITY", call { noActivity.loadRewardVideoAd(null, it) }.code)
    assertEquals("NO_ACTIVITY", call { noActivity.showRewardVideoAd(it) }.code)
  }

  @Test
  fun closePayloadThenNotReady() {
    loadAndShow(JavaOnlyMap.of("rewardName", "coin", "rewardAmount", 7))
    assertEquals("{rewardVerified=true, rewardName=coin, rewardAmount=7, videoPlayFinished=true}", data("close"))
    assertEquals(false, call { module.isRewardVideoAdReady(it) }.value)
    // The idle runs before code is read, because the NOT_READY rejection of show comes only after
    // idle, as in rejectPaths.
    assertEquals("NOT_READY", call { module.showRewardVideoAd(it) }.also { idle() }.code)
  }

  @Test
  fun aLoadOnWillCloseLeavesTheCloseToTheClosedAdAndStaysReady() {
    module.loadRewardVideoAd(JavaOnlyMap.of("rewardName", "gem", "rewardAmount", 30), PromiseImpl())
    idle()
    call { module.showRewardVideoAd(it) }
    idle()
    assertEquals("willClose", names().last())
    // A second load sent between willClose and close: the close still reports the first ad's
    // gem/30 reward, and the new load keeps the module ready afterwards.
    module.loadRewardVideoAd(JavaOnlyMap.of("rewardName", "star", "rewardAmount", 5), PromiseImpl())
    idle(200)
    assertEquals("{rewardVerified=true, rewardName=gem, rewardAmount=30, videoPlayFinished=true}", data("close"))
    assertEquals(true, call { module.isRewardVideoAdReady(it) }.value)
  }

  @Test
  fun aFeedAdReleasedWhileRenderingThenLoadedAgainTakesOnlyTheNewAd() {
    // The listener ignores all three arguments; only the handler's size is checked.
    val feed = FeedExpressAdHandler(Handler(Looper.getMainLooper())) { _, _, _ -> }
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    feed.load(activity, "s1", 300, 200)
    // Two tasks let the first load get partway, then it is released and replaced. After idle, the
    // size must be the second load's 320x50, not the first's 300x200.
    repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
    feed.release()
    feed.load(activity, "s1", 320, 50)
    idle()
    assertEquals(320f to 50f, feed.width to feed.height)
  }
}
