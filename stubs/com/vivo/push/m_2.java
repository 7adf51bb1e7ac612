// Stand-in for the vivo push SDK's client, which is not served; ClientDispatchNode reads its alias and tags and dispatches through it.
package com.vivo.push;

import android.content.Intent;

import com.vivo.push.sdk.PushMessageCallback;

import java.util.HashSet;
import java.util.Set;

public class m_2 {
    private static final m_2 INSTANCE = new m_2();
    private static final Set<String> TAGS = new HashSet<>();

    public String alias;

    public static m_2 a() {
        return INSTANCE;
    }

    public String i() {
        return alias;
    }

    public static Set<String> c() {
        return TAGS;
    }

    public int a(Intent intent, PushMessageCallback callback) {
        return callback.a(intent);
    }
}
