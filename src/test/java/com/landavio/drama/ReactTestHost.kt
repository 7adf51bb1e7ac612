/*
 * Builds the pieces React Native would supply at runtime from the app's own MainApplication. These
 * are one ReactApplicationContext, a ThemedReactContext over the Activity (or over the application
 * when built without one), and every view manager and native module its packages create, keyed by
 * name. Both JS event emitters are replaced by lambdas that append to events, so anything a view
 * or module sends can be read back in order. Tests clear that list to start afresh.
 */
package com.landavio.drama

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Does React Native's part for tests and the host example: the app's packages, a context whose
 * emitters keep every event, and views mounted, propped and commanded as JS would.
 */
class ReactTestHost(withActivity: Boolean = true) {
  /**
   * tag is the sending view's React tag for view events and -1 for device events; data is the
   * payload as sent.
   */
  data class Event(val tag: Int, val name: String, val data: Any?)

  val events = mutableListOf<Event>()
  val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * With withActivity false, currentActivity stays null; GroMoreModuleTest uses this to reach its
   * NO_ACTIVITY rejections, and views mounted then stay unattached.
   */
  val activity: Activity? = if (withActivity) Robolectric.buildActivity(FragmentActivity::class.java).setup().get() else null
  val reactContext = ReactApplicationContext(app).apply {
    setCurrentActivity(activity)
    // Set before any manager or module is created, so whatever emitter they look up already
    // records into events.
    setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { tag, name, map -> events += Event(tag, name, map) })
    setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
      DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += Event(-1, name, data) })
  }
  val themedContext = ThemedReactContext(reactContext, activity ?: app)
  private val packages = app.reactNativeHost.packages
  /**
   * associateBy keeps the last entry for a name, so if two packages give the same name, the later
   * one hides the earlier.
   */
  val managers: Map<String, ViewManager<*, *>> = packages.flatMap { it.createViewManagers(reactContext) }.associateBy { it.name }
  val modules: Map<String, NativeModule> = packages.flatMap { it.createNativeModules(reactContext) }.associateBy { it.name }

  /**
   * The cast is unchecked: a wrong V is caught only where the view is used as that type.
   */
  @Suppress("UNCHECKED_CAST")
  fun <V : View> manager(name: String) = managers.getValue(name) as ViewManager<V, *>

  fun <V : View> mount(name: String, tag: Int, vararg props: Pair<String, Any?>): V {
    val view = manager<V>(name).createView(tag, themedContext)
    // The view goes into the Activity's content frame so it is laid out with the window and can
    // draw, take focus and receive touches.
    activity?.findViewById<ViewGroup>(android.R.id.content)?.addView(view)
    // All props are applied in one updateProperties call, after the view is attached.
    if (props.isNotEmpty()) setProps(name, view, *props)
    return view
  }

  /**
   * The pairs are flattened into alternating keys and values for JavaOnlyMap.of, so "a" to 1, "b"
   * to null become "a", 1, "b", null.
   */
  fun <V : View> setProps(name: String, view: V, vararg props: Pair<String, Any?>) =
    manager<V>(name).updateProperties(view, JavaOnlyMap.of(*props.flatMap { it.toList() }.toTypedArray()))

  /**
   * Keeps the arrival order, so last() is the newest event of that name.
   */
  fun events(name: String) = events.filter { it.name == name }
}
