/*
 * Registers the reader's view managers with React Native, supplying one NativeReaderViewManager
 * and one BannerAdViewManager and no native modules.
 */
package com.landavio.drama.reader.core

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.landavio.drama.reader.ad.BannerAdViewManager

class ReaderPackage : ReactPackage {
    /**
     * The list is empty, so this package contributes views only.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = emptyList()
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(
            NativeReaderViewManager(),
            BannerAdViewManager()
        )
    }
}
