/*
 * Keeps the book details, cover bitmap and hot-comment data for a cover page, and turns them into
 * a renderer snapshot. bindData merges a React Native map into the fields, and setCoverUrl and
 * bindData start background downloads for the cover and avatar. Each bind, and each download that
 * is accepted, calls listener.onDataChanged. buildCoverPage reads whatever is current at that
 * moment, so bitmaps may still be null while they load. The URL and bitmap fields are @Volatile
 * because the download threads read and write them.
 */
package com.landavio.drama.reader.controller

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.landavio.drama.reader.renderer.BookDetailRenderer
import app.reader.model.CoverHitArea

/**
 * Holds the book data, cover image and hot comment shown on the cover page
 * and builds the snapshot the renderer draws.
 */
class CoverPageData(private val listener: DataListener) {

    /**
     * Called on the thread that runs bindData or setCoverUrl, and also on a download thread when
     * an image arrives, so implementations must handle being called off the main thread.
     */
    interface DataListener {
        fun onDataChanged()
    }

    @Volatile private var coverUrl: String? = null
    @Volatile private var coverBitmap: Bitmap? = null
    private var loadingCover = false

    /**
     * -1 means there is no hot comment; buildCoverPage skips the comment while this stays
     * negative.
     */
    private var hotCommentId = -1
    private var likeCount = 0
    private var hotScore = 0
    private var nickName = ""
    private var commentContent = ""
    @Volatile private var avatarUrl: String? = null
    @Volatile private var avatarBitmap: Bitmap? = null
    private var loadingAvatar = false

    private var bookName = ""
    private var authorName = ""
    private var bookDesc = ""
    private var categoryName = ""
    /**
     * -1 marks a numeric value that has not been supplied yet; it is passed to the renderer
     * unchanged.
     */
    private var score = -1f
    private var visitCount = -1
    private var wordCount = -1
    private var bookshelfCount = -1
    private var continuousUpdatesDays = -1
    private var bookStatus = -1
    private var commentCount = -1

    // Downloads the cover on a daemon thread; failures leave the cover unset.
    private fun loadCover(url: String) {
        // Each new URL starts its own download; only the result for the URL still set is kept.
        loadingCover = true
        Thread {
            var bmp: Bitmap? = null
            try {
                val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                    // The 8-second connect and read timeouts limit how long each download thread
                    // can block.
                    connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"; doInput = true; connect()
                }
                // A non-2xx status, a thrown exception or data BitmapFactory cannot decode all
                // leave bmp null, and the old state stays unchanged. A non-2xx connection is released.
                if (conn.responseCode in 200..299) bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } else conn.disconnect()
            } catch (_: Exception) { }
            finally { loadingCover = false }
            if (bmp != null && url == coverUrl) { coverBitmap = bmp; listener.onDataChanged() }
        }.also { it.isDaemon = true }.start()
    }

    // Downloads the hot-comment avatar on a daemon thread; failures leave it unset.
    private fun loadAvatar(url: String) {
        loadingAvatar = true
        Thread {
            var bmp: Bitmap? = null
            try {
                val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"; doInput = true; connect()
                }
                if (conn.responseCode in 200..299) bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } else conn.disconnect()
            } catch (_: Exception) { }
            finally { loadingAvatar = false }
            // A bindData call that changes or clears avatarUrl in the meantime makes this result
            // be dropped.
            if (bmp != null && url == avatarUrl) { avatarBitmap = bmp; listener.onDataChanged() }
        }.also { it.isDaemon = true }.start()
    }

    /**
     * Numbers are truncated toward zero by toInt, so 3.9 gives 3 and -2.5 gives -2. Strings must
     * parse as whole integers: "12" gives 12, but "12.5" gives the fallback. Other types, and
     * exceptions, also give the fallback; exceptions are logged.
     */
    private fun readInt(map: ReadableMap, key: String, fallback: Int): Int {
        if (!map.hasKey(key) || map.isNull(key)) return fallback
        return try {
            when (map.getType(key)) {
                ReadableType.Number -> map.getDouble(key).toInt()
                ReadableType.String -> map.getString(key)?.toIntOrNull() ?: fallback
                else -> fallback
            }
        } catch (e: Exception) {
            Log.w("CoverPageData", "readInt($key) failed: ${e.message}")
            fallback
        }
    }

    // A missing or null key returns null, so the caller keeps its earlier value.
    private fun readString(map: ReadableMap, key: String): String? =
        if (!map.hasKey(key) || map.isNull(key)) null else map.getString(key)

    /**
     * Same rules as readInt without truncation, so the string "4.5" gives 4.5.
     */
    private fun readDouble(map: ReadableMap, key: String, fallback: Double): Double {
        if (!map.hasKey(key) || map.isNull(key)) return fallback
        return try {
            when (map.getType(key)) {
                ReadableType.Number -> map.getDouble(key)
                ReadableType.String -> map.getString(key)?.toDoubleOrNull() ?: fallback
                else -> fallback
            }
        } catch (e: Exception) {
            Log.w("CoverPageData", "readDouble($key) failed: ${e.message}")
            fallback
        }
    }

    fun setCoverUrl(url: String?) {
        // Blank input counts as null, so "  " clears the cover.
        val newUrl = url?.takeIf { it.isNotBlank() }
        // Only a repeated non-null URL returns early. Repeated nulls still clear the cover and
        // notify.
        if (newUrl == coverUrl && newUrl != null) return
        coverUrl = newUrl
        // No notification here; the listener hears only when a download succeeds, and a failed
        // download leaves the cover null.
        if (newUrl != null) { coverBitmap = null; loadCover(newUrl) }
        else { coverBitmap = null; loadingCover = false; listener.onDataChanged() }
    }

    fun bindData(data: ReadableMap?) {
        // A null map changes nothing and does not notify.
        if (data == null) return
        // Missing or null keys keep the previous value, so a partial map only updates the fields
        // it contains.
        bookName = readString(data, "bookName") ?: bookName
        authorName = readString(data, "authorName") ?: authorName
        bookDesc = readString(data, "bookDesc") ?: bookDesc
        categoryName = readString(data, "categoryName") ?: categoryName
        // The current score is the fallback, so it goes through Double and back to Float.
        score = readDouble(data, "score", score.toDouble()).toFloat()
        visitCount = readInt(data, "visitCount", visitCount)
        wordCount = readInt(data, "wordCount", wordCount)
        bookshelfCount = readInt(data, "bookshelfCount", bookshelfCount)
        continuousUpdatesDays = readInt(data, "continuousUpdatesDays", continuousUpdatesDays)
        bookStatus = readInt(data, "bookStatus", bookStatus)
        commentCount = readInt(data, "commentCount", commentCount)

        val hc = if (data.hasKey("hotComment") && !data.isNull("hotComment"))
            data.getMap("hotComment") else null
        if (hc != null) {
            // The fallback is -1, not the old id, so a comment without an id is hidden from the
            // snapshot.
            hotCommentId = readInt(hc, "id", -1)
            // The first key found wins; if neither is present, the old value is kept.
            nickName = readString(hc, "nickName") ?: readString(hc, "userNickName") ?: nickName
            commentContent = readString(hc, "content") ?: readString(hc, "commentContent") ?: commentContent
            likeCount = readInt(hc, "likeCount", likeCount)
            hotScore = readInt(hc, "score", hotScore)
            val av = readString(hc, "userAvatar") ?: readString(hc, "avatar")
            // A download starts only when the URL changes. A null or blank URL clears the bitmap
            // without downloading anything.
            if (av != avatarUrl) {
                avatarUrl = av; avatarBitmap = null
                if (!av.isNullOrBlank()) loadAvatar(av)
            }
        } else {
            // The nickname and content are kept but not shown, because hotCommentId is now -1.
            hotCommentId = -1; avatarUrl = null; avatarBitmap = null
        }
        // Notifies once for every non-null map, even when no value changed.
        listener.onDataChanged()
    }

    fun buildCoverPage(hitRects: MutableList<CoverHitArea>): BookDetailRenderer.Snapshot {
        // A comment is built only when it has an id and non-empty content. An empty nickname is
        // replaced by a fixed placeholder name.
        val hot = if (hotCommentId >= 0 && commentContent.isNotEmpty())
            BookDetailRenderer.HotComment(
                id = hotCommentId,
                nickName = if (nickName.isEmpty()) "匿名" else nickName,
                content = commentContent,
                likeCount = likeCount,
                score = hotScore,
                avatarBitmap = avatarBitmap,
            )
        else null
        // hitRects is passed to the Snapshot as given, and this method adds no entries to it.
        return BookDetailRenderer.Snapshot(coverBitmap, BookDetailRenderer.CoverInfo(
            bookName = bookName, authorName = authorName,
            score = score, visitCount = visitCount, wordCount = wordCount,
            bookshelfCount = bookshelfCount, continuousUpdatesDays = continuousUpdatesDays,
            bookStatus = bookStatus, bookDesc = bookDesc,
            categoryName = categoryName, commentCount = commentCount,
            hotComment = hot,
        ), hitRects)
    }
}
