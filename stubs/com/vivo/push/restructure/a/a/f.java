// Stand-in for the vivo push SDK's mismatch runnable, which is not served; ClientDispatchNode runs it when the alias or tag doesn't match.
package com.vivo.push.restructure.a.a;

import com.vivo.push.util.u_2;

public class f implements Runnable {
    private final a_2 node;
    private final int type;
    private final String target;

    public f(a_2 node, int type, String target) {
        this.node = node;
        this.type = type;
        this.target = target;
    }

    @Override
    public void run() {
        u_2.b("DispatchNode", node.getClass().getSimpleName() + ": type " + type + " does not match " + target, null);
    }
}
