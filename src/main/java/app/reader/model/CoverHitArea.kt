package app.reader.model

import android.graphics.RectF

/** Cover screen interactive element */
data class CoverHitArea(
    val type: String,
    val rating: Int,
    val rect: RectF      // tap area rectangle
)
