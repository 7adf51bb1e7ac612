// Stand-in for the vivo push SDK's request queue, which is not served; it keeps the tasks handed to it.
package com.vivo.push.restructure.request;

import com.vivo.push.restructure.a.a_2;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();

    public final List<a_2> tasks = new ArrayList<>();

    public static d_2 a() {
        return INSTANCE;
    }

    public void a(a_2 task) {
        tasks.add(task);
    }
}
