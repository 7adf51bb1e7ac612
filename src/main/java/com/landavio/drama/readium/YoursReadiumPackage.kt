/*
 * Gives React Native one native module and the two view managers it exposes; the bridge calls
 * these factories with the application context.
 */
package com.landavio.drama.readium

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * YoursReadiumPackage - Registers the YoursReadiumModule and all View Managers.
 *
 * Only Readium + WebView view managers.
 */
class YoursReadiumPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(YoursReadiumModule(reactContext))
  }

  /**
   * Both managers are newly constructed on each call and take no context.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(
      YoursReadiumViewManager(),
      YoursWebViewManager()
    )
  }
}
