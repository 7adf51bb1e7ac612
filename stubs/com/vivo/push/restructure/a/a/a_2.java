// Stand-in for the vivo push SDK's dispatch node base, which is not served; ClientDispatchNode extends it.
package com.vivo.push.restructure.a.a;

public abstract class a_2 {
    protected a_2(String name, com.vivo.push.restructure.a.a_2 task, i_2 callback) {
    }

    protected abstract int a(Object o);
}
