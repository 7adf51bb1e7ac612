// Stand-in for the GroMore ad SDK's entry point (TTAdSdk): init makes the ad manager, which is null before.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {
    private static volatile TTAdManager adManager;

    private TTAdSdk() {
    }

    public static void init(Context context) {
        adManager = new TTAdManager();
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }
}
