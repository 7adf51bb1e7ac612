/*
 * Gives React Native the app's native packages. One host is built when the application is created,
 * and getReactNativeHost returns that same host on every call.
 */
package com.landavio.drama

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.landavio.drama.composer.ComposerHost
import com.landavio.drama.gromore.GroMorePackage
import com.landavio.drama.readium.YoursReadiumPackage
import com.landavio.drama.reader.core.ReaderPackage

/**
 * The app's start: registers its ReactPackages with the React Native host.
 */
class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    // The host receives the packages in this order. A package left out of this list is not
    // registered with the host.
    override fun getPackages(): List<ReactPackage> = listOf(
      ComposerHost(),
      GroMorePackage(),
      YoursReadiumPackage(),
      ReaderPackage(),
    )
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
