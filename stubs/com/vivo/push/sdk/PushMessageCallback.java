// Stand-in for the vivo push SDK's message callback, which is not served; m_2 hands it the intent and it answers a code.
package com.vivo.push.sdk;

import android.content.Intent;

public interface PushMessageCallback {
    int a(Intent intent);
}
