/*
 * Draws a novel's detail page onto a Canvas in one pass. The page has a faded top background
 * image, a centered cover, the title and author, a three-column stats row, a description with an
 * expand marker, a comment heading with an optional hot-comment card, and a bottom start-reading
 * button. drawBookDetail moves a single y cursor down the page, so each block's position depends
 * on the heights used above it; only the button is anchored to the view bottom. Drawables are
 * looked up by name and decoded lazily into instance fields, which are reused across draws until
 * releaseBitmaps recycles and nulls them. The caller's titlePaint and textPaint are changed
 * throughout and partly reset at the end, and tap targets are collected into the snapshot's
 * hitRects list.
 */
package com.landavio.drama.reader.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import app.reader.model.CoverHitArea

/**
 * 小说详情页渲染器
 * 负责绘制详情页的所有视觉元素，包括背景、封面、信息区、按钮等。
 */
class BookDetailRenderer(private val context: Context) {

    /**
     * 封面及附加信息的快照数据，用于详情页渲染。
     * @param coverBitmap 封面图片
     * @param info 书籍详细信息（作者、评分、简介等）
     * @param hitRects 可点击区域列表（渲染时填充）
     */
    data class Snapshot(
        val coverBitmap: Bitmap?,
        val info: CoverInfo,
        val hitRects: MutableList<CoverHitArea>
    )

    /**
     * Values read by drawBookDetail: score is taken on a 0–10 scale (halved into stars),
     * bookStatus 1 means finished, a negative commentCount hides the count, and a null hotComment
     * skips the comment card.
     */
    data class CoverInfo(
        val bookName: String,
        val authorName: String,
        val score: Float,
        val visitCount: Int,
        val wordCount: Int,
        val bookshelfCount: Int,
        val continuousUpdatesDays: Int,
        val bookStatus: Int,
        val bookDesc: String,
        val categoryName: String,
        val commentCount: Int,
        val hotComment: HotComment?
    )

    /**
     * Within this renderer, only nickName, content, likeCount and avatarBitmap are read; id and
     * score are not used here.
     */
    data class HotComment(val id: Int, val nickName: String, val content: String, val likeCount: Int, val score: Int, val avatarBitmap: Bitmap?)

    // 位图缓存（避免重复解码）
    private var backgroundBitmap: Bitmap? = null
    private var placeholderBitmap: Bitmap? = null
    private var avatarBitmap: Bitmap? = null
    private var starBitmap: Bitmap? = null
    private var heartBitmap: Bitmap? = null
    private var enterBitmap: Bitmap? = null
    private var spareBitmap: Bitmap? = null

    // 屏幕密度，用于 dp 转 px
    private val density: Float = context.resources.displayMetrics.density

    /**
     * 绘制五星评分，支持按比例部分填充。
     */
    private fun drawRating(canvas: Canvas, x: Float, y: Float, starSize: Float, rating: Float) {
        // A missing star drawable makes loadStar return null, so no stars are drawn at all.
        val star = loadStar() ?: return
        if (star.isRecycled || star.width == 0) return
        val gap = 1f * density
        val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // SRC_IN keeps the star bitmap's alpha but replaces its colour, so any star image is
            // tinted solid dark grey.
            colorFilter = PorterDuffColorFilter(0xFF333333.toInt(), PorterDuff.Mode.SRC_IN)
        }
        for (i in 0 until 5) {
            val sx = x + i * (starSize + gap)
            // fill is this star's share of the rating: for rating 3.6, stars 0–2 get fill ≥ 1
            // (full), star 3 gets 0.6 (partial), star 4 gets −0.4 (empty).
            val fill = rating - i
            if (fill >= 1f) {
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), darkPaint)
            } else if (fill > 0f) {
                val greyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(0xFFD9D9D9.toInt(), PorterDuff.Mode.SRC_IN) }
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), greyPaint)
                // save/restore scopes the partial clip to this star so later stars are not cut
                // off.
                canvas.save()
                // The clip keeps only the left fill fraction of the dark copy: fill 0.6 with a
                // 12dp star shows 7.2dp of dark over the grey base.
                canvas.clipRect(sx, y, sx + fill * starSize, y + starSize)
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), darkPaint)
                canvas.restore()
            } else {
                val greyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(0xFFD9D9D9.toInt(), PorterDuff.Mode.SRC_IN) }
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), greyPaint)
            }
        }
    }

    /**
     * 加载默认头像资源。
     */
    private fun loadDefaultAvatar(): Bitmap? {
        // The cached bitmap is returned even if it has been recycled elsewhere, which is why every
        // draw site checks isRecycled.
        if (avatarBitmap != null) return avatarBitmap
        val res = context.resources
        // getIdentifier returns 0 when no drawable has this name; the loader then returns null and
        // caches nothing, so the lookup repeats on every call. The other loaders follow the same
        // pattern.
        val id = res.getIdentifier("default_avator", "drawable", context.packageName)
        if (id == 0) return null
        avatarBitmap = BitmapFactory.decodeResource(res, id)
        return avatarBitmap
    }

    /**
     * 加载占位图资源。
     */
    private fun loadPlaceholder(): Bitmap? {
        if (placeholderBitmap != null) return placeholderBitmap
        val res = context.resources
        val id = res.getIdentifier("placeholder", "drawable", context.packageName)
        if (id == 0) return null
        placeholderBitmap = BitmapFactory.decodeResource(res, id)
        return placeholderBitmap
    }

    /**
     * 加载评论点赞图标。
     */
    private fun loadCommentHeart(): Bitmap? {
        if (heartBitmap != null) return heartBitmap
        val res = context.resources
        val id = res.getIdentifier("comment_heart", "drawable", context.packageName)
        if (id == 0) return null
        heartBitmap = BitmapFactory.decodeResource(res, id)
        return heartBitmap
    }

    /**
     * 加载详情页背景图。
     */
    private fun loadBackground(): Bitmap? {
        if (backgroundBitmap != null) return backgroundBitmap
        val res = context.resources
        val id = res.getIdentifier("novel_detail_bg", "drawable", context.packageName)
        if (id == 0) return null
        backgroundBitmap = BitmapFactory.decodeResource(res, id)
        return backgroundBitmap
    }

    /**
     * 加载"进入"箭头图标。
     */
    private fun loadEnterIcon(): Bitmap? {
        if (enterBitmap != null) return enterBitmap
        val res = context.resources
        val id = res.getIdentifier("modal_jinru", "drawable", context.packageName)
        if (id == 0) return null
        enterBitmap = BitmapFactory.decodeResource(res, id)
        return enterBitmap
    }

    /**
     * 加载星级评分图标。
     */
    private fun loadStar(): Bitmap? {
        if (starBitmap != null) return starBitmap
        val res = context.resources
        val id = res.getIdentifier("novel_star", "drawable", context.packageName)
        if (id == 0) return null
        starBitmap = BitmapFactory.decodeResource(res, id)
        return starBitmap
    }

    /**
     * 回收并清空所有缓存的 Bitmap。
     */
    fun releaseBitmaps() {
        // Each bitmap is recycled before its field is nulled, so the next draw re-decodes from
        // resources instead of touching a recycled bitmap.
        backgroundBitmap?.recycle(); backgroundBitmap = null
        placeholderBitmap?.recycle(); placeholderBitmap = null
        avatarBitmap?.recycle(); avatarBitmap = null
        starBitmap?.recycle(); starBitmap = null
        heartBitmap?.recycle(); heartBitmap = null
        enterBitmap?.recycle(); enterBitmap = null
        spareBitmap?.recycle(); spareBitmap = null
    }

    /**
     * 绘制小说详情页完整内容。
     * @param canvas 系统画布
     * @param snapshot 详情数据快照（包含封面、书籍信息、热门评论）
     * @param viewWidth 视图宽度
     * @param viewHeight 视图高度
     * @param contentPadding 内容区内边距
     * @param density 屏幕密度因子
     * @param systemBottomInsetPx 底部系统栏占用高度
     * @param bgColor 背景色
     * @param textColor 正文色
     * @param titlePaint 标题画笔（用于书名等大字号文字）
     * @param textPaint 正文画笔
     * @param fontSizePx 正文字号
     * @param pageMode 翻页模式
     */
    fun drawBookDetail(
        canvas: Canvas,
        snapshot: Snapshot,
        viewWidth: Int, viewHeight: Int, contentPadding: Rect, density: Float, systemBottomInsetPx: Int,
        bgColor: Int, textColor: Int, titlePaint: TextPaint, textPaint: TextPaint, fontSizePx: Float,
        pageMode: String
    ) {
        // Inside this method density is the parameter, which shadows the field; drawRating still
        // uses the field for its star gap.
        val vw = viewWidth.toFloat()
        val vh = viewHeight.toFloat()
        val pl = contentPadding.left.toFloat()
        // pr is the x of the content's right edge, not a padding amount, and cw is the usable
        // width between pl and pr.
        val pr = vw - contentPadding.right.toFloat()
        val pt = contentPadding.top.toFloat()
        val cw = pr - pl
        // A zero or negative content width aborts before anything is drawn.
        if (cw <= 0) return
        // This list is cleared only after the width check, so a draw skipped there leaves the
        // previous hit areas in place.
        snapshot.hitRects.clear()
        val cx = vw / 2f

        // 绘制背景色
        canvas.drawColor(bgColor)

        // 顶部背景图（按前 34% 高度缩放，水平居中）
        val bgBmp = loadBackground()
        // The background area is the top 34% of the view height; the fade below also spans exactly
        // this height.
        val bgH = vh * 0.34f
        if (bgBmp != null && !bgBmp.isRecycled) {
            val bw = bgBmp.width.toFloat()
            val bh = bgBmp.height.toFloat()
            if (bw > 0 && bh > 0) {
                // Taking the larger scale covers both the view width and bgH. For a 750×500 image
                // in a 1080×2000 view, bgH is 680, the scales are 1.44 and 1.36, and 1.44 gives
                // 1080×720.
                val s = maxOf(vw / bw, bgH / bh)
                val sw = bw * s
                val sh = bh * s
                // The image is centred horizontally and anchored at the top, so any extra height
                // extends downward from 0.
                canvas.drawBitmap(bgBmp, null, RectF((vw - sw) / 2f, 0f, (vw + sw) / 2f, sh), null)
            }
        }
        // 背景渐变蒙层（从透明到背景色）
        val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Masking with 0x00FFFFFF keeps bgColor's RGB at zero alpha, so the overlay runs from
        // transparent at the top to opaque page colour at bgH.
        fadePaint.shader = LinearGradient(0f, 0f, 0f, bgH, intArrayOf(bgColor and 0x00FFFFFF, bgColor), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, vw, bgH, fadePaint)

        // 布局起始位置
        var y = pt
        // y is the running top of the next block; every section below adds its own height plus
        // spacing to it.
        y += 8 * density

        // 封面尺寸：宽 114dp，高 154dp，水平居中
        val coverW = 114f * density
        val coverH = 154f * density
        val coverX = cx - coverW / 2f
        // The cover is a fixed 114×154dp box centred on cx, whatever the bitmap's aspect ratio.
        val coverRect = RectF(coverX, y, coverX + coverW, y + coverH)
        val cornerR = 4f * density

        // 封面绘制：使用 BitmapShader 圆角裁剪，或占位图
        val coverBmp = snapshot.coverBitmap
        if (coverBmp != null && !coverBmp.isRecycled && coverBmp.width > 0 && coverBmp.height > 0) {
            // Centre-crop scale: a 300×400 bitmap into a 342×462px box (density 3) gives scales
            // 1.14 and 1.155, so 1.155 is used and the image is 346.5×462px, with offX = −2.25px.
            val ss = maxOf(coverW / coverBmp.width, coverH / coverBmp.height)
            val ssw = coverBmp.width * ss; val ssh = coverBmp.height * ss
            // The larger scale fills the cover, and the overflow is cropped equally on both sides.
            val offX = (coverW - ssw) / 2f; val offY = (coverH - ssh) / 2f
            val m = Matrix()
            m.postScale(ss, ss)
            // postScale then postTranslate scales the bitmap around its own origin before moving
            // it into coverRect, matching the offsets above.
            m.postTranslate(coverRect.left + offX, coverRect.top + offY)
            val shader = BitmapShader(coverBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shader.setLocalMatrix(m)
            val coverPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
            // Drawing a round rect with the shader gives the rounded corners directly, with no
            // clip needed.
            canvas.drawRoundRect(coverRect, cornerR, cornerR, coverPaint)
        } else {
            // If there is no usable cover, a light grey rounded card is drawn, with the
            // placeholder on top when one loads.
            val placeholder = loadPlaceholder()
            val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF2F2F2.toInt() }
            canvas.drawRoundRect(coverRect, cornerR, cornerR, cardPaint)
            if (placeholder != null && !placeholder.isRecycled && placeholder.width > 0 && placeholder.height > 0) {
                // Unlike the cover, the placeholder uses the smaller scale, so it fits fully
                // inside the card.
                val s = minOf(coverW / placeholder.width, coverH / placeholder.height)
                val pw = placeholder.width * s; val ph = placeholder.height * s
                val px = coverRect.left + (coverW - pw) / 2f; val py = coverRect.top + (coverH - ph) / 2f
                canvas.save()
                val pClip = Path().apply { addRoundRect(coverRect, cornerR, cornerR, Path.Direction.CW) }
                // The rounded clip keeps the placeholder inside the card's corners; restore
                // removes it afterwards.
                canvas.clipPath(pClip)
                canvas.drawBitmap(placeholder, null, RectF(px, py, px + pw, py + ph), null)
                canvas.restore()
            }
        }
        // 12dp below the cover, whether or not a bitmap was drawn.
        y += coverH + 12 * density

        // 书名，最多 2 行，居中
        val bookName = snapshot.info.bookName
        if (bookName.isNotEmpty()) {
            titlePaint.textSize = 18f * density
            titlePaint.color = textColor
            // StaticLayout does its own alignment, so the paint stays LEFT and centring comes from
            // ALIGN_CENTER.
            titlePaint.textAlign = Paint.Align.LEFT
            // The title wraps to cw and is cut to two lines with an ending ellipsis.
            val sl = StaticLayout.Builder.obtain(bookName, 0, bookName.length, titlePaint, cw.toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1f)
                .setEllipsize(TextUtils.TruncateAt.END).setMaxLines(2).build()
            // The layout draws at its own origin, so the canvas is translated to (pl, y) for the
            // draw and restored after.
            canvas.save(); canvas.translate(pl, y); sl.draw(canvas); canvas.restore()
            // y advances by the laid-out height, which is one or two lines depending on the title.
            y += sl.height + 8 * density
        }

        // 作者信息：头像 20dp + 作者名，居中水平排列
        val authorName = snapshot.info.authorName
        if (authorName.isNotEmpty()) {
            val avatarSize = 20f * density; val nameSize = 12f * density
            textPaint.textSize = nameSize; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            // The avatar, a 6dp gap and the name are measured as one group so the whole row is
            // centred on cx.
            val nameW = textPaint.measureText(authorName); val groupW = avatarSize + 6 * density + nameW; val sx = cx - groupW / 2f
            val avatar = loadDefaultAvatar()
            canvas.save()
            // The circular clip makes either the avatar or the grey fallback square appear round.
            val aClip = Path().apply { addCircle(sx + avatarSize / 2f, y + avatarSize / 2f, avatarSize / 2f, Path.Direction.CW) }
            canvas.clipPath(aClip)
            if (avatar != null && !avatar.isRecycled) canvas.drawBitmap(avatar, null, RectF(sx, y, sx + avatarSize, y + avatarSize), null)
            else canvas.drawRect(sx, y, sx + avatarSize, y + avatarSize, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D9D9.toInt() })
            canvas.restore()
            // This baseline centres the glyphs on the avatar's middle. For ascent −28 and descent
            // 8, the baseline sits 10px below that middle.
            val nameY = y + avatarSize / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
            canvas.drawText(authorName, sx + avatarSize + 6 * density, nameY, textPaint)
            y += avatarSize + 22 * density
        }

        // 三列布局：评分(左) / 阅读量+追更(中) / 字数+连载(右)
        val thirdW = cw / 3f
        // 评分
        val score = snapshot.info.score
        // A zero or negative score shows "暂无"; %.1f uses the default locale's decimal separator.
        val scoreText = if (score > 0f) "%.1f".format(score) else "暂无"
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.LEFT
        // The baseline at y + textSize puts the 20dp number roughly top-aligned at y.
        canvas.drawText(scoreText, pl, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false
        // The stars start 4dp after the score text, measured while the paint is still at 20dp, and
        // sit vertically centred in the 20dp row. score/10×5 maps a 0–10 score to 0–5 stars, so
        // 7.2 fills 3.6.
        drawRating(canvas, pl + textPaint.measureText(scoreText) + 4 * density, y + (textPaint.textSize - 12f * density) / 2f, 12f * density, score / 10f * 5f)
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt()
        // Second-row baseline: the 20dp number row plus a 4dp gap plus the 12dp caption. The other
        // two columns use the same baseline.
        canvas.drawText("本书评分", pl, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // 阅读量
        val visitCount = snapshot.info.visitCount
        // From 10000 up, the number is shown in units of 10000: 123456 becomes "12.3" with "万在读",
        // 5000 becomes "5000" with "在读", and 0 shows "0" with no unit.
        val visitText = when { visitCount >= 10000 -> "%.1f".format(visitCount / 10000f); else -> visitCount.toString() }
        val visitUnit = when { visitCount >= 10000 -> "万在读"; visitCount > 0 -> "在读"; else -> "" }
        // midX is the centre of the middle third of the content width.
        val midX = pl + thirdW + thirdW / 2f
        // 计算渲染时的文字边界用于排版间隔
        textPaint.textSize = 20f * density; val visitW = textPaint.measureText(visitText)
        textPaint.textSize = 12f * density; val visitUnitW = if (visitUnit.isNotEmpty()) textPaint.measureText(visitUnit) else 0f; val visitGap = if (visitUnit.isNotEmpty()) 2 * density else 0f
        val visitX = midX - (visitW + visitGap + visitUnitW) / 2f
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(visitText, visitX, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false
        // The unit shares the number's baseline (y + 20dp), so the smaller text sits on the same
        // line.
        if (visitUnit.isNotEmpty()) { textPaint.textSize = 12f * density; textPaint.color = textColor; canvas.drawText(visitUnit, visitX + visitW + visitGap, y + 20f * density, textPaint) }

        // 追更人数
        val bookshelfCount = snapshot.info.bookshelfCount
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt(); textPaint.textAlign = Paint.Align.CENTER
        // A count of 25000 shows "2.5万人追更过"; zero or negative shows "暂无追更".
        val bookshelfText = if (bookshelfCount > 0) (if (bookshelfCount >= 10000) "${("%.1f".format(bookshelfCount / 10000f))}万" else bookshelfCount.toString()) + "人追更过" else "暂无追更"
        canvas.drawText(bookshelfText, midX, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // 字数 + 连载状态
        val wordCount = snapshot.info.wordCount
        // 356000 words gives "35.6" with "万字"; 800 gives "800" with "字".
        val wordText = when { wordCount >= 10000 -> "%.1f".format(wordCount / 10000f); else -> wordCount.toString() }
        // Like the reading count: "万字" from 10000 up, "字" above zero, no unit otherwise.
        val wordUnit = when { wordCount >= 10000 -> "万字"; wordCount > 0 -> "字"; else -> "" }
        // 先计算单位文字的宽度，用于右对齐
        textPaint.textSize = 12f * density
        // When the unit is empty its width is 0, so the number ends 2dp left of pr.
        val wordUnitW = textPaint.measureText(wordUnit)
        // 计算数字宽度
        textPaint.textSize = 20f * density
        val dW = textPaint.measureText(wordText)
        // 间隔 2dp
        val wordGap = 2 * density
        textPaint.textSize = 12f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
        // The unit ends at pr, and the number is right-aligned 2dp to the left of it.
        canvas.drawText(wordUnit, pr - wordUnitW, y + 20f * density, textPaint)
        // RIGHT alignment makes the x passed below the number's right edge.
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(wordText, pr - wordUnitW - wordGap, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false

        val bookStatus = snapshot.info.bookStatus
        val updateDays = snapshot.info.continuousUpdatesDays
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt(); textPaint.textAlign = Paint.Align.RIGHT
        // A finished status (1) takes priority over any update streak; otherwise a positive day
        // count is shown, else "连载中".
        val statusText = if (bookStatus == 1) "已完结" else if (updateDays > 0) "连续更新${updateDays}天" else "连载中"
        canvas.drawText(statusText, pr, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // The advance is fixed at 20+4+12dp of text rows plus a 16dp gap, not measured from what
        // was drawn.
        y = y + 20f * density + 4 * density + 12f * density + 16 * density
        // 分隔线
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt(); strokeWidth = 1f }
        // The divider is a 1px stroke across the content width, followed by 14dp of space.
        canvas.drawLine(pl, y, pr, y, dividerPaint); y += 14 * density
        // 书籍简介标题 + 分类标签
        val category = snapshot.info.categoryName
        titlePaint.textSize = 18f * density; titlePaint.color = textColor; titlePaint.textAlign = Paint.Align.LEFT
        canvas.drawText("书籍简介", pl, y + titlePaint.textSize, titlePaint)
        if (category.isNotEmpty()) {
            val tagH = 24f * density; val tagPad = 10f * density
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            val headingW = titlePaint.measureText("书籍简介"); val tagTextW = textPaint.measureText(category)
            val tagX = pl + headingW + tagPad
            // tagCenterY is the heading's glyph middle, computed as its baseline plus
            // (ascent+descent)/2, so the pill lines up with the heading text.
            val tagCenterY = y + titlePaint.textSize + (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f
            val tagTop = tagCenterY - tagH / 2f
            // A corner radius of half the 24dp height makes the tag a full pill, padded 10dp on
            // each side of the text.
            canvas.drawRoundRect(RectF(tagX, tagTop, tagX + (tagTextW + 2 * tagPad), tagTop + tagH), tagH / 2f, tagH / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt() })
            canvas.drawText(category, tagX + tagPad, tagTop + tagH / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)
        }
        // The cursor moves past the heading line whether or not a tag was drawn.
        y += titlePaint.textSize + 14 * density

        // 书籍简介正文，最多 3 行，超出显示"...展开"
        val desc = snapshot.info.bookDesc
        if (desc.isNotEmpty()) {
            textPaint.textSize = 14f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
            val lh = 6f * density
            // The first layout has no ellipsis and is used only to detect overflow; setMaxLines(3)
            // limits its lines.
            var sl = StaticLayout.Builder.obtain(desc, 0, desc.length, textPaint, cw.toInt()).setLineSpacing(lh, 1f).setMaxLines(3).build()
            // Overflow means the text continues past the end of the third line.
            val overflows = sl.lineCount > 3 || (sl.lineCount == 3 && sl.getLineEnd(2) < desc.length)
            if (overflows) {
                val expandSuffix = "...展开"
                // 二分查找确定第三行可容纳的截断位置
                val thirdLineStart = sl.getLineVisibleEnd(1)
                // The third line must leave room for the "..." and "展开" that are appended after
                // the cut.
                val available = cw - textPaint.measureText("...") - textPaint.measureText("展开")
                var l = thirdLineStart; var r = desc.length
                var cut = thirdLineStart
                // Binary search for the largest end e whose run from thirdLineStart still fits
                // available. If 20 characters fit and 21 do not, cut ends at thirdLineStart + 20.
                while (l <= r) { val e = ((l + r) / 2).coerceAtMost(desc.length)
                    if (textPaint.measureText(desc, thirdLineStart, e) <= available) { l = e + 1; cut = e } else { r = e - 1; if (e == thirdLineStart) break }
                }
                // The visible text is the description up to cut plus "...展开", which is laid out
                // again as at most three lines.
                val truncated = StringBuilder().append(desc.substring(0, cut)).append(expandSuffix).toString()
                val spanned: SpannableStringBuilder = SpannableStringBuilder(truncated)
                // The span starts at cut + 3 to skip "...", so only "展开" turns grey.
                spanned.setSpan(ForegroundColorSpan(0xFF999999.toInt()), cut + 3, truncated.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sl = StaticLayout.Builder.obtain(spanned, 0, spanned.length, textPaint, cw.toInt()).setLineSpacing(lh, 1f).setMaxLines(3).build()
            }
            canvas.save(); canvas.translate(pl, y); sl.draw(canvas); canvas.restore()
            if (overflows) {
                // "展开" is taken to sit at the right end of the last line. getLineWidth gives that
                // end, and the hit area reaches expandW to the left of it.
                val lastLine = sl.lineCount - 1; val expandText = "展开"; val expandW = textPaint.measureText(expandText); val lt = sl.getLineTop(lastLine); val lb = sl.getLineBottom(lastLine); val lastLineW = sl.getLineWidth(lastLine)
                // The "desc" hit area covers the line's full height and is converted from layout
                // to canvas coordinates by adding pl and y.
                snapshot.hitRects.add(CoverHitArea("desc", 0, RectF(pl + lastLineW - expandW, y + lt, pl + lastLineW, y + lb)))
            }
            // y advances by the height of whichever layout was drawn.
            y += sl.height
        }
        y += 14 * density

        // 书评区 + 查看全部按钮 + 热门评论
        val commentCount = snapshot.info.commentCount; val hot = snapshot.info.hotComment
        titlePaint.textSize = 18f * density; titlePaint.color = textColor; titlePaint.textAlign = Paint.Align.LEFT
        // A count of zero still shows "书评 · 0"; only a negative count drops it.
        canvas.drawText(if (commentCount >= 0) "书评 · $commentCount" else "书评", pl, y + titlePaint.textSize, titlePaint)
        // 查看全部 + 进入箭头
        textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
        val allW = textPaint.measureText("全部")
        // When the arrow icon is missing, iconW is 0 and "全部" moves to end flush at pr, leaving
        // only the 2dp gap.
        val enterIcon = loadEnterIcon(); val iconW = if (enterIcon != null) 12f * density else 0f
        // The label, a 2dp gap and the icon are right-aligned as one group ending at pr.
        val allX = pr - (allW + 2 * density + iconW)
        val allCenterY = y + titlePaint.textSize + (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f
        // The baseline is shifted so the 12dp label is vertically centred on the heading's glyph
        // middle.
        canvas.drawText("全部", allX, allCenterY + -(textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)
        if (enterIcon != null && !enterIcon.isRecycled) { val iconX = allX + allW + 2 * density; val iconSize = 12f * density
            canvas.drawBitmap(enterIcon, null, RectF(iconX, allCenterY - iconSize / 2f, iconX + iconSize, allCenterY + iconSize / 2f), null)
        }
        // The "review" hit area spans the full heading row plus 6dp below, not just the "全部"
        // label.
        snapshot.hitRects.add(CoverHitArea("review", 0, RectF(pl, y, pr, y + titlePaint.textSize + 6 * density)))
        y += titlePaint.textSize + 16 * density

        if (hot != null) {
            val content = hot.content
            textPaint.textSize = 14f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
            // The comment text is inset 20dp on each side; coerceAtLeast(1) keeps the layout width
            // positive on very narrow content.
            val textInsets = 20f * density * 2; val commentTextW = (cw - textInsets).coerceAtLeast(1f).toInt()
            // The hot comment is cut to three lines with an ending ellipsis, using 4dp extra line
            // spacing.
            val sl = StaticLayout.Builder.obtain(content, 0, content.length, textPaint, commentTextW).setLineSpacing(4f * density, 1f).setEllipsize(TextUtils.TruncateAt.END).setMaxLines(3).build()
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt()
            val rC = 12f * density
            // Every term here evaluates to 16dp (12 + 4 = 16), so the header row is 16dp tall.
            val headerH = maxOf(16f * density, maxOf(16f * density, rC + 4f * density))
            // Card height = 16dp header + 8dp gap + comment text height + 16dp padding at top and
            // bottom.
            val cardH = headerH + 8 * density + sl.height + 2 * 16f * density
            canvas.drawRoundRect(RectF(pl, y, pr, y + cardH), 6f * density, 6f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt() })
            val innerTop = y + 16f * density
            // 头像
            val avatarX = pl + 20f * density; val avatarSize = 16f * density
            // The comment's own avatar is used when it is not recycled and has width; otherwise
            // the default avatar, and if that is missing too, a grey circle.
            val avatar = hot.avatarBitmap?.takeIf { !it.isRecycled && it.width > 0 } ?: loadDefaultAvatar()?.takeIf { !it.isRecycled }
            canvas.save(); val avatarClip = Path().apply { addCircle(avatarX + avatarSize / 2f, innerTop + avatarSize / 2f, avatarSize / 2f, Path.Direction.CW) }; canvas.clipPath(avatarClip)
            if (avatar != null) canvas.drawBitmap(avatar, null, RectF(avatarX, innerTop, avatarX + avatarSize, innerTop + avatarSize), null)
            else canvas.drawRect(avatarX, innerTop, avatarX + avatarSize, innerTop + avatarSize, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D9D9.toInt() })
            canvas.restore()
            // 昵称
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            // 头部行的垂直中线
            val headerCenterY = headerH / 2f + innerTop
            // The nickname baseline centres the 12dp text on the header row's middle.
            val nickY = headerCenterY - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
            canvas.drawText(hot.nickName, avatarX + avatarSize + 8 * density, nickY, textPaint)
            // 点赞
            val heart = loadCommentHeart(); val likeText = hot.likeCount.toString()
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt()
            val likeW = textPaint.measureText(likeText); val heartW = if (heart != null) 16f * density else 0f
            // 计算后排列到右侧
            val likeX = pr - 20f * density - (heartW + 2 * density + likeW)
            // The heart is tinted darker when there is at least one like and lighter at zero.
            val likeTint = if (hot.likeCount > 0) 0xFF666666.toInt() else 0xFF999999.toInt()
            // The heart is 16dp wide and as tall as the avatar, centred on the header line.
            if (heart != null && !heart.isRecycled) canvas.drawBitmap(heart, null, RectF(likeX, headerCenterY - avatarSize / 2f, likeX + 16f * density, headerCenterY + avatarSize / 2f), Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(likeTint, PorterDuff.Mode.SRC_IN) })
            // 绘制点赞数
            canvas.drawText(likeText, likeX + (if (heart != null) 16f * density else 0f) + 2 * density, nickY, textPaint)
            // 评论正文
            canvas.save(); canvas.translate(avatarX, innerTop + headerH + 8 * density); textPaint.textSize = 14f * density; textPaint.color = textColor; sl.draw(canvas); canvas.restore()
            // The whole card is a second "review" hit area with the same tag and index as the
            // heading row.
            snapshot.hitRects.add(CoverHitArea("review", 0, RectF(pl, y, pr, y + cardH)))
        }

        // "左滑开始阅读"按钮，底部居中
        val btnW = 180f * density; val btnBot = vh - systemBottomInsetPx - 42f * density; val btnTop = btnBot - 50f * density
        val btnLeft = cx - btnW / 2f
        val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * density; color = 0xFF00D5BC.toInt() }
        // The 25dp radius is half the 50dp height, which gives fully rounded ends.
        canvas.drawRoundRect(RectF(btnLeft, btnTop, btnLeft + btnW, btnBot), 25f * density, 25f * density, buttonPaint)
        textPaint.textSize = 16f * density; textPaint.color = 0xFF00D5BC.toInt(); textPaint.textAlign = Paint.Align.CENTER
        // "scroll" mode prompts a downward swipe; every other mode value prompts a left swipe.
        val btnText = if (pageMode == "scroll") "下滑开始阅读" else "左滑开始阅读"
        canvas.drawText(btnText, cx, (btnTop + btnBot) / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)

        // 还原画笔状态
        textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT; textPaint.isFakeBoldText = false
        // The sizes are restored to the caller's reading values, with the title at 1.3× the body
        // size; titlePaint's colour and alignment keep what this method set.
        textPaint.textSize = fontSizePx; titlePaint.textSize = fontSizePx * 1.3f
    }
}
