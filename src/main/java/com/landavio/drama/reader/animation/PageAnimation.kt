package com.landavio.drama.reader.animation

/**
 * Base of the page-turn animations: the way a turn goes, and the callback that tells it whether
 * a page lies that way and when the turn is over.
 */
abstract class PageAnimation {
    enum class Direction { NEXT, PRE, NONE }

    interface Callback {
        fun onFinished()
        fun hasNext(): Boolean
        fun isReady(): Boolean
    }
}
