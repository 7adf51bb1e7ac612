package com.landavio.drama.reader.mode

import android.graphics.Canvas
import com.landavio.drama.reader.NativeReaderView

class CoverMode(host: NativeReaderView) : PageTouchHandler(host) {
    override fun drawDragOverlay(canvas: Canvas) {
        host.drawCoverNeighbor(canvas)
    }

    /**
     * Returns false, so the drag is drawn entirely by drawCoverNeighbor.
     */
    override fun usesDragTranslation(): Boolean = false
}
