/*
 * Validates a push task, then passes its intent to a callback object created by reflection, and
 * returns an int status. A task whose g() is true is handed to d_2.a().a and yields 0. A type 3 or
 * type 4 task whose target check fails yields 2810 or 2811. Otherwise the result comes from
 * m_2.a().a, or is 2808 if that call throws.
 */
package com.vivo.push.restructure.a.a;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.push.m_2;
import com.vivo.push.restructure.request.d_2;
import com.vivo.push.sdk.PushMessageCallback;
import com.vivo.push.util.g_2;
import com.vivo.push.util.u_2;

final class ClientDispatchNode extends a_2 {
    public ClientDispatchNode(com.vivo.push.restructure.a.a_2 task, i_2 callback) {
        super("ClientDispatchNode", task, callback);
    }

    @Override
    protected final int a(Object o) {
        return dispatch((com.vivo.push.restructure.a.a_2) o);
    }

    private int dispatch(final com.vivo.push.restructure.a.a_2 task) {
        // Runs before every other check. A null task makes task.b() throw inside getCallback,
        // which returns null, so a null task yields 2804 like an unloadable callback class.
        PushMessageCallback callback = getCallback(task);
        if (callback == null) {
            return 2804;
        }
        int errorCode = 0;
        // When g() is true the task skips the target checks below and the result of m_2.a().a.
        if (task != null && task.g()) {
            d_2.a().a(task);
            return 0;
        } else if (task != null) {
            final int type = task.k();
            final String target = task.l();
            // Type 3 passes only with a non-empty alias equal to the target, and type 4 only when
            // m_2.c() contains the target. Every other type passes unchecked.
            if (type == 3) {
                String alias = m_2.a().i();
                if (TextUtils.isEmpty(alias) || !TextUtils.equals(alias, target)) {
                    errorCode = 2810;
                }
            } else if (type == 4) {
                m_2.a();
                if (!m_2.c().contains(target)) {
                    errorCode = 2811;
                }
            }
            if (errorCode != 0) {
                // An f built from this node, the type and the target is passed to execute before
                // the error code is returned.
                g_2.a().execute(new f(this, type, target));
                return errorCode;
            }
        }
        // The value stays 2808 if delivery throws, because the empty catch leaves result
        // unchanged.
        int result = 2808;
        try {
            result = m_2.a().a(task.b(), callback);
        } catch (Exception e) {
        }
        return result;
    }

    // Instantiates the callback class that the router resolves for the intent's action.
    private static PushMessageCallback getCallback(com.vivo.push.restructure.a.a_2 task) {
        try {
            Context context = com.vivo.push.restructure.a_2.a().b();
            Intent intent = task.b();
            // The class named for the context and action must implement PushMessageCallback and
            // have a public no-argument constructor. Otherwise the exception is logged and null is
            // returned.
            return (PushMessageCallback) Class.forName(com.vivo.push.restructure.a_2.a().e().a(context, intent.getAction())).getConstructor().newInstance();
        } catch (Exception e) {
            u_2.b("DispatchNode", "reflect e: ", e);
            return null;
        }
    }
}
