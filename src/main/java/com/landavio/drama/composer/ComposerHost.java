/*
 * Registers the composer with React Native. The host calls createViewManagers to get the view
 * managers and createNativeModules to get the native modules, which here is an empty list.
 */
package com.landavio.drama.composer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The composer's package: hands React Native the TextEmojiComposerView manager, with no native
 * modules.
 */
public final class ComposerHost implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext) {
        // Each call builds a new manager, so repeated calls never share one manager instance.
        return Collections.singletonList(new TextEmojiComposerViewManager());
    }
}
