/*
 * Always reports ready with a next page, so the curl never blocks; onFinished does nothing.
 */
package com.landavio.drama.reader.mode

import com.landavio.drama.reader.animation.PageAnimation

/** 仿真动画回调：始终允许翻页 */
class PageCallback : PageAnimation.Callback {
    override fun onFinished() {}
    override fun hasNext(): Boolean = true
    override fun isReady(): Boolean = true
}
