/*
 * Registers GroMoreModule with React Native as its only native module and adds no view managers. A
 * new module instance is made for each context passed in.
 */
package com.landavio.drama.gromore

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class GroMorePackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    /**
     * 向 RN 暴露桥接模块。
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(GroMoreModule(reactContext))
    }
}
