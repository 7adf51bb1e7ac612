package com.landavio.drama.reader.mode

import android.graphics.Canvas
import com.landavio.drama.reader.NativeReaderView

class HorizontalMode(host: NativeReaderView) : PageTouchHandler(host) {
    override fun drawDragOverlay(canvas: Canvas) {
        host.drawAdjacentPagePreview(canvas)
    }

    /**
     * Returns true, and drawAdjacentPagePreview draws alongside the drag translation.
     */
    override fun usesDragTranslation(): Boolean = true
}
