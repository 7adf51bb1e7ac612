/*
 * Runs ClientDispatchNode on tasks built from an action, a flag, a type and a target, and checks
 * the code of each branch: 2804 for an action with no registered callback, 0 for a flagged task,
 * which is queued rather than delivered, 2810 or 2811 when a type 3 or type 4 target doesn't
 * match, the callback's own result on delivery, and 2808 when the callback throws. The callback
 * class names, and the values that targets are matched against, are first set in shared
 * singletons.
 */
package com.vivo.push.restructure.a.a

import android.content.Intent
import com.vivo.push.m_2
import com.vivo.push.restructure.request.d_2
import com.vivo.push.sdk.PushMessageCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.vivo.push.restructure.a.a_2 as Task
import com.vivo.push.restructure.a_2 as Core

/**
 * Stores the delivered intent in a companion field and returns 7, so tests can see both the
 * delivery and the passed-through result.
 */
class RecordingCallback : PushMessageCallback {
    override fun a(intent: Intent): Int {
        received = intent
        return 7
    }

    companion object {
        var received: Intent? = null
    }
}

class ThrowingCallback : PushMessageCallback {
    override fun a(intent: Intent): Int = throw IllegalStateException("dispatch")
}

@RunWith(RobolectricTestRunner::class)
class ClientDispatchNodeTest {
    private fun run(action: String, flagged: Boolean = false, type: Int = 0, target: String? = null): Int {
        val task = Task(Intent(action), flagged, type, target)
        return ClientDispatchNode(task, null).a(task)
    }

    @Test
    fun dispatchAnswersEachBranchCode() {
        Core.a().context = RuntimeEnvironment.getApplication()
        Core.a().e().callbacks["msg"] = RecordingCallback::class.java.name
        Core.a().e().callbacks["boom"] = ThrowingCallback::class.java.name
        m_2.c().add("news")

        assertEquals(2804, run("unknown"))

        assertEquals(0, run("msg", flagged = true))
        assertEquals("msg", d_2.a().tasks.last().b().action)
        assertNull(RecordingCallback.received)

        // Target bob gives 2810 both before and after the alias is set to amy.
        assertEquals(2810, run("msg", type = 3, target = "bob"))
        m_2.a().alias = "amy"
        assertEquals(2810, run("msg", type = 3, target = "bob"))
        assertEquals(2811, run("msg", type = 4, target = "sports"))
        assertNull(RecordingCallback.received)

        val task = Task(Intent("msg"), false, 3, "amy")
        assertEquals(7, ClientDispatchNode(task, null).a(task))
        assertSame(task.b(), RecordingCallback.received)
        assertEquals(7, run("msg", type = 4, target = "news"))
        assertEquals(7, run("msg", type = 1))

        assertEquals(2808, run("boom"))
    }
}
