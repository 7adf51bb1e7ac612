// Stand-in for the vivo push SDK's node callback, which is not served; ClientDispatchNode names it only as a type.
package com.vivo.push.restructure.a.a;

public interface i_2 {
}
