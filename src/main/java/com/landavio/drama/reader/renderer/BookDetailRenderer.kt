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
     * score is read on a 10-point scale, and bookStatus 1 is shown as finished. A negative
     * commentCount hides the count.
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
     * If avatarBitmap is null, recycled or zero-width, the default avatar is drawn instead.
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
        val star = loadStar() ?: return
        if (star.isRecycled || star.width == 0) return
        // This uses the context's display density. Inside drawBookDetail the density parameter
        // shadows it.
        val gap = 1f * density
        val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // SRC_IN keeps the icon's alpha shape and replaces its colour, so one star bitmap
            // serves both dark and grey.
            colorFilter = PorterDuffColorFilter(0xFF333333.toInt(), PorterDuff.Mode.SRC_IN)
        }
        for (i in 0 until 5) {
            val sx = x + i * (starSize + gap)
            // fill is how much of star i is covered. At 1 or more the star is full, between 0 and
            // 1 it is partly dark, and at 0 or less it is all grey. So a negative rating draws
            // five grey stars and anything above 5 draws five dark ones.
            val fill = rating - i
            if (fill >= 1f) {
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), darkPaint)
            } else if (fill > 0f) {
                val greyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(0xFFD9D9D9.toInt(), PorterDuff.Mode.SRC_IN) }
                canvas.drawBitmap(star, null, RectF(sx, y, sx + starSize, y + starSize), greyPaint)
                canvas.save()
                // The grey star is drawn first. The dark copy is then clipped to the filled
                // fraction; with fill 0.3 and a 36px star, only the left 10.8px is dark.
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
        // The first successful decode is cached. getIdentifier returns 0 when no drawable has this
        // name; the cache then stays null and the lookup repeats on every call.
        if (avatarBitmap != null) return avatarBitmap
        val res = context.resources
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
        // After release, the next loader call decodes again. Callers check isRecycled before
        // drawing.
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
        val vw = viewWidth.toFloat()
        val vh = viewHeight.toFloat()
        val pl = contentPadding.left.toFloat()
        val pr = vw - contentPadding.right.toFloat()
        val pt = contentPadding.top.toFloat()
        val cw = pr - pl
        // Nothing is drawn when padding leaves no width, since the layouts below need a positive
        // width.
        if (cw <= 0) return
        // This list is cleared only after the width check, so a draw skipped there leaves the
        // previous hit areas in place.
        snapshot.hitRects.clear()
        val cx = vw / 2f

        // 绘制背景色
        canvas.drawColor(bgColor)

        // 顶部背景图（按前 34% 高度缩放，水平居中）
        val bgBmp = loadBackground()
        val bgH = vh * 0.34f
        if (bgBmp != null && !bgBmp.isRecycled) {
            val bw = bgBmp.width.toFloat()
            val bh = bgBmp.height.toFloat()
            if (bw > 0 && bh > 0) {
                // The larger scale makes the image span the full width and at least bgH in height.
                // For a 1080×600 bitmap in a 1080×2400 view, bgH = 816 and s = 1.36, so sw =
                // 1468.8 and 194.4px is cropped off each side.
                val s = maxOf(vw / bw, bgH / bh)
                val sw = bw * s
                val sh = bh * s
                canvas.drawBitmap(bgBmp, null, RectF((vw - sw) / 2f, 0f, (vw + sw) / 2f, sh), null)
            }
        }
        // 背景渐变蒙层（从透明到背景色）
        val fp = Paint(Paint.ANTI_ALIAS_FLAG)
        // Masking with 0x00FFFFFF keeps the RGB of bgColor at zero alpha, so the image fades into
        // the solid background exactly at bgH.
        fp.shader = LinearGradient(0f, 0f, 0f, bgH, intArrayOf(bgColor and 0x00FFFFFF, bgColor), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, vw, bgH, fp)

        // 布局起始位置
        var y = pt
        y += 8 * density

        // 封面尺寸：宽 114dp，高 154dp，水平居中
        val coverW = 114f * density
        val coverH = 154f * density
        val coverX = cx - coverW / 2f
        val cr = RectF(coverX, y, coverX + coverW, y + coverH)
        val cornerR = 4f * density

        // 封面绘制：使用 BitmapShader 圆角裁剪，或占位图
        val cb = snapshot.coverBitmap
        if (cb != null && !cb.isRecycled && cb.width > 0 && cb.height > 0) {
            val ss = maxOf(coverW / cb.width, coverH / cb.height)
            val ssw = cb.width * ss; val ssh = cb.height * ss
            // The larger scale fills the cover, and the overflow is cropped equally on both sides.
            val offX = (coverW - ssw) / 2f; val offY = (coverH - ssh) / 2f
            val m = Matrix()
            m.postScale(ss, ss)
            m.postTranslate(cr.left + offX, cr.top + offY)
            val shader = BitmapShader(cb, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shader.setLocalMatrix(m)
            // A shader drawn through drawRoundRect gives the cover rounded corners without a clip.
            val sp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
            canvas.drawRoundRect(cr, cornerR, cornerR, sp)
        } else {
            val placeholder = loadPlaceholder()
            val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF2F2F2.toInt() }
            canvas.drawRoundRect(cr, cornerR, cornerR, pp)
            if (placeholder != null && !placeholder.isRecycled && placeholder.width > 0 && placeholder.height > 0) {
                // The placeholder uses the smaller scale, so it fits inside the cover on the light
                // grey card. The clip keeps it within the rounded corners.
                val s = minOf(coverW / placeholder.width, coverH / placeholder.height)
                val pw = placeholder.width * s; val ph = placeholder.height * s
                val px = cr.left + (coverW - pw) / 2f; val py = cr.top + (coverH - ph) / 2f
                canvas.save()
                val pClip = Path().apply { addRoundRect(cr, cornerR, cornerR, Path.Direction.CW) }
                canvas.clipPath(pClip)
                canvas.drawBitmap(placeholder, null, RectF(px, py, px + pw, py + ph), null)
                canvas.restore()
            }
        }
        y += coverH + 12 * density

        // 书名，最多 2 行，居中
        val bn = snapshot.info.bookName
        if (bn.isNotEmpty()) {
            titlePaint.textSize = 18f * density
            titlePaint.color = textColor
            titlePaint.textAlign = Paint.Align.LEFT
            val sl = StaticLayout.Builder.obtain(bn, 0, bn.length, titlePaint, cw.toInt())
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1f)
                .setEllipsize(TextUtils.TruncateAt.END).setMaxLines(2).build()
            canvas.save(); canvas.translate(pl, y); sl.draw(canvas); canvas.restore()
            y += sl.height + 8 * density
        }

        // 作者信息：头像 20dp + 作者名，居中水平排列
        val an = snapshot.info.authorName
        if (an.isNotEmpty()) {
            val avS = 20f * density; val anS = 12f * density
            textPaint.textSize = anS; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            // The total width is avatar + 6dp + name, and sx centres that whole group on cx.
            val anW = textPaint.measureText(an); val tw = avS + 6 * density + anW; val sx = cx - tw / 2f
            val ab = loadDefaultAvatar()
            canvas.save()
            val aClip = Path().apply { addCircle(sx + avS / 2f, y + avS / 2f, avS / 2f, Path.Direction.CW) }
            canvas.clipPath(aClip)
            if (ab != null && !ab.isRecycled) canvas.drawBitmap(ab, null, RectF(sx, y, sx + avS, y + avS), null)
            else canvas.drawRect(sx, y, sx + avS, y + avS, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D9D9.toInt() })
            canvas.restore()
            // The baseline is moved so the text's vertical centre meets the avatar centre. Ascent
            // is negative, so with ascent −30 and descent 8 the baseline sits 11px below the
            // centre.
            val ly = y + avS / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
            canvas.drawText(an, sx + avS + 6 * density, ly, textPaint)
            y += avS + 22 * density
        }

        // 三列布局：评分(左) / 阅读量+追更(中) / 字数+连载(右)
        val thirdW = cw / 3f
        // 评分
        val sc = snapshot.info.score
        val scT = if (sc > 0f) "%.1f".format(sc) else "暂无"
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(scT, pl, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false
        // The score is on a 10-point scale and becomes 0–5 stars. For example 8.6 gives 4.3: four
        // full stars and the fifth filled 30%. The star's y centres a 12dp star in the 20dp score
        // row.
        drawRating(canvas, pl + textPaint.measureText(scT) + 4 * density, y + (textPaint.textSize - 12f * density) / 2f, 12f * density, sc / 10f * 5f)
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt()
        canvas.drawText("本书评分", pl, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // 阅读量
        val rc = snapshot.info.visitCount
        // Counts of 10000 or more are shown in units of 万 with one decimal, so 123456 becomes
        // "12.3" and "万在读". A count of zero or below shows its digits with no unit.
        val rcT = when { rc >= 10000 -> "%.1f".format(rc / 10000f); else -> rc.toString() }
        val uT = when { rc >= 10000 -> "万在读"; rc > 0 -> "在读"; else -> "" }
        val mx = pl + thirdW + thirdW / 2f
        // 计算渲染时的文字边界用于排版间隔
        textPaint.textSize = 20f * density; val rcW = textPaint.measureText(rcT)
        textPaint.textSize = 12f * density; val uW = if (uT.isNotEmpty()) textPaint.measureText(uT) else 0f; val uW2 = if (uT.isNotEmpty()) 2 * density else 0f
        // The number, the 2dp gap and the unit are centred together on the middle column.
        val rcSX = mx - (rcW + uW2 + uW) / 2f
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(rcT, rcSX, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false
        if (uT.isNotEmpty()) { textPaint.textSize = 12f * density; textPaint.color = textColor; canvas.drawText(uT, rcSX + rcW + uW2, y + 20f * density, textPaint) }

        // 追更人数
        val fcC = snapshot.info.bookshelfCount
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt(); textPaint.textAlign = Paint.Align.CENTER
        // 25000 becomes "2.5万人追更过". Zero or below shows "暂无追更".
        val fcT = if (fcC > 0) (if (fcC >= 10000) "${("%.1f".format(fcC / 10000f))}万" else fcC.toString()) + "人追更过" else "暂无追更"
        canvas.drawText(fcT, mx, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // 字数 + 连载状态
        val wc = snapshot.info.wordCount
        val wcT = when { wc >= 10000 -> "%.1f".format(wc / 10000f); else -> wc.toString() }
        // Like the reading count: "万字" from 10000 up, "字" above zero, no unit otherwise.
        val wU = when { wc >= 10000 -> "万字"; wc > 0 -> "字"; else -> "" }
        // 先计算单位文字的宽度，用于右对齐
        textPaint.textSize = 12f * density
        val wLW = textPaint.measureText(wU)
        // 计算数字宽度
        textPaint.textSize = 20f * density
        val dW = textPaint.measureText(wcT)
        // 间隔 2dp
        val wLCW2 = 2 * density
        textPaint.textSize = 12f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
        // The unit ends at pr, and the number is right-aligned 2dp to the left of it.
        canvas.drawText(wU, pr - wLW, y + 20f * density, textPaint)
        textPaint.textSize = 20f * density; textPaint.color = textColor; textPaint.isFakeBoldText = true; textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(wcT, pr - wLW - wLCW2, y + textPaint.textSize, textPaint); textPaint.isFakeBoldText = false

        val bs = snapshot.info.bookStatus
        val ud = snapshot.info.continuousUpdatesDays
        textPaint.textSize = 12f * density; textPaint.color = 0xFF999999.toInt(); textPaint.textAlign = Paint.Align.RIGHT
        // Status 1 wins over the update-day count. With neither, "连载中" is shown.
        val stT = if (bs == 1) "已完结" else if (ud > 0) "连续更新${ud}天" else "连载中"
        canvas.drawText(stT, pr, y + 20f * density + 4 * density + textPaint.textSize, textPaint)

        // The three-column block is 20dp of number, a 4dp gap, a 12dp label and 16dp of spacing.
        y = y + 20f * density + 4 * density + 12f * density + 16 * density
        // 分隔线
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt(); strokeWidth = 1f }
        // strokeWidth here is one pixel, not scaled by density.
        canvas.drawLine(pl, y, pr, y, dividerPaint); y += 14 * density
        // 书籍简介标题 + 分类标签
        val cn = snapshot.info.categoryName
        titlePaint.textSize = 18f * density; titlePaint.color = textColor; titlePaint.textAlign = Paint.Align.LEFT
        canvas.drawText("书籍简介", pl, y + titlePaint.textSize, titlePaint)
        if (cn.isNotEmpty()) {
            val tH = 24f * density; val tP = 10f * density
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            val bHW = titlePaint.measureText("书籍简介"); val tW = textPaint.measureText(cn)
            val tX = pl + bHW + tP
            // The tag pill is centred vertically on the centre of the "书籍简介" text.
            val tCY = y + titlePaint.textSize + (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f
            val tT = tCY - tH / 2f
            canvas.drawRoundRect(RectF(tX, tT, tX + (tW + 2 * tP), tT + tH), tH / 2f, tH / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt() })
            canvas.drawText(cn, tX + tP, tT + tH / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)
        }
        y += titlePaint.textSize + 14 * density

        // 书籍简介正文，最多 3 行，超出显示"...展开"
        val bd = snapshot.info.bookDesc
        if (bd.isNotEmpty()) {
            textPaint.textSize = 14f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
            val lh = 6f * density
            var sl = StaticLayout.Builder.obtain(bd, 0, bd.length, textPaint, cw.toInt()).setLineSpacing(lh, 1f).setMaxLines(3).build()
            // With setMaxLines(3) the layout stops at three lines, so overflow is mostly caught by
            // the third line ending before the end of the text.
            val ov = sl.lineCount > 3 || (sl.lineCount == 3 && sl.getLineEnd(2) < bd.length)
            if (ov) {
                val tc = "...展开"
                // 二分查找确定第三行可容纳的截断位置
                val lS = sl.getLineVisibleEnd(1)
                val tA = cw - textPaint.measureText("...") - textPaint.measureText("展开")
                var l = lS; var r = bd.length
                var bp = lS
                while (l <= r) { val e = ((l + r) / 2).coerceAtMost(bd.length)
                    if (textPaint.measureText(bd, lS, e) <= tA) { l = e + 1; bp = e } else { r = e - 1; if (e == lS) break }
                }
                val td = StringBuilder().append(bd.substring(0, bp)).append(tc).toString()
                val st: SpannableStringBuilder = SpannableStringBuilder(td)
                // The span starts at bp + 3 to skip "...", so only "展开" turns grey.
                st.setSpan(ForegroundColorSpan(0xFF999999.toInt()), bp + 3, td.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sl = StaticLayout.Builder.obtain(st, 0, st.length, textPaint, cw.toInt()).setLineSpacing(lh, 1f).setMaxLines(3).build()
            }
            canvas.save(); canvas.translate(pl, y); sl.draw(canvas); canvas.restore()
            if (ov) {
                // "展开" is taken to sit at the right end of the last line. getLineWidth gives that
                // end, and the hit area reaches eW to the left of it.
                val ll = sl.lineCount - 1; val te = "展开"; val eW = textPaint.measureText(te); val lt = sl.getLineTop(ll); val lb = sl.getLineBottom(ll); val tx = sl.getLineWidth(ll)
                snapshot.hitRects.add(CoverHitArea("desc", 0, RectF(pl + tx - eW, y + lt, pl + tx, y + lb)))
            }
            y += sl.height
        }
        y += 14 * density

        // 书评区 + 查看全部按钮 + 热门评论
        val cc = snapshot.info.commentCount; val hc = snapshot.info.hotComment
        titlePaint.textSize = 18f * density; titlePaint.color = textColor; titlePaint.textAlign = Paint.Align.LEFT
        // A negative count shows the title without a number.
        canvas.drawText(if (cc >= 0) "书评 · $cc" else "书评", pl, y + titlePaint.textSize, titlePaint)
        // 查看全部 + 进入箭头
        textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
        val fW = textPaint.measureText("全部")
        val eB = loadEnterIcon(); val iW = if (eB != null) 12f * density else 0f
        val fX = pr - (fW + 2 * density + iW)
        val fY = y + titlePaint.textSize + (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f
        canvas.drawText("全部", fX, fY + -(textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)
        if (eB != null && !eB.isRecycled) { val iX = fX + fW + 2 * density; val iS = 12f * density
            canvas.drawBitmap(eB, null, RectF(iX, fY - iS / 2f, iX + iS, fY + iS / 2f), null)
        }
        // The whole width of the review header row is tappable, one title height plus 6dp tall.
        snapshot.hitRects.add(CoverHitArea("review", 0, RectF(pl, y, pr, y + titlePaint.textSize + 6 * density)))
        y += titlePaint.textSize + 16 * density

        if (hc != null) {
            val cT = hc.content
            textPaint.textSize = 14f * density; textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT
            // The comment text is inset 20dp on each side. coerceAtLeast(1) keeps the layout width
            // positive on very narrow content.
            val tM = 20f * density * 2; val cw3 = (cw - tM).coerceAtLeast(1f).toInt()
            val sl = StaticLayout.Builder.obtain(cT, 0, cT.length, textPaint, cw3).setLineSpacing(4f * density, 1f).setEllipsize(TextUtils.TruncateAt.END).setMaxLines(3).build()
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt()
            val rC = 12f * density
            // With rC at 12dp, both terms resolve to 16dp, so the header row is 16dp tall (48px at
            // density 3).
            val hH = maxOf(16f * density, maxOf(16f * density, rC + 4f * density))
            // The card height is the header, an 8dp gap, the text, and 16dp padding at top and
            // bottom.
            val bH = hH + 8 * density + sl.height + 2 * 16f * density
            canvas.drawRoundRect(RectF(pl, y, pr, y + bH), 6f * density, 6f * density, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF7F7F7.toInt() })
            var cy = y + 16f * density
            // 头像
            val ax = pl + 20f * density; val as2 = 16f * density
            // The comment's own avatar is used first, then the default avatar, then the grey
            // square below.
            val ava = hc.avatarBitmap?.takeIf { !it.isRecycled && it.width > 0 } ?: loadDefaultAvatar()?.takeIf { !it.isRecycled }
            canvas.save(); val cA = Path().apply { addCircle(ax + as2 / 2f, cy + as2 / 2f, as2 / 2f, Path.Direction.CW) }; canvas.clipPath(cA)
            if (ava != null) canvas.drawBitmap(ava, null, RectF(ax, cy, ax + as2, cy + as2), null)
            else canvas.drawRect(ax, cy, ax + as2, cy + as2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFD9D9D9.toInt() })
            canvas.restore()
            // 昵称
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt(); textPaint.textAlign = Paint.Align.LEFT
            // 头部行的垂直中线
            val ncy = hH / 2f + cy
            val ny = ncy - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f
            canvas.drawText(hc.nickName, ax + as2 + 8 * density, ny, textPaint)
            // 点赞
            val hs = loadCommentHeart(); val lc = hc.likeCount.toString()
            textPaint.textSize = 12f * density; textPaint.color = 0xFF666666.toInt()
            val lW = textPaint.measureText(lc); val hsW = if (hs != null) 16f * density else 0f
            // 计算后排列到右侧
            val lx = pr - 20f * density - (hsW + 2 * density + lW)
            val lBC = if (hc.likeCount > 0) 0xFF666666.toInt() else 0xFF999999.toInt()
            // The heart is tinted darker when the like count is above zero.
            if (hs != null && !hs.isRecycled) canvas.drawBitmap(hs, null, RectF(lx, ncy - as2 / 2f, lx + 16f * density, ncy + as2 / 2f), Paint(Paint.ANTI_ALIAS_FLAG).apply { colorFilter = PorterDuffColorFilter(lBC, PorterDuff.Mode.SRC_IN) })
            // 绘制点赞数
            canvas.drawText(lc, lx + (if (hs != null) 16f * density else 0f) + 2 * density, ny, textPaint)
            // 评论正文
            canvas.save(); canvas.translate(ax, cy + hH + 8 * density); textPaint.textSize = 14f * density; textPaint.color = textColor; sl.draw(canvas); canvas.restore()
            snapshot.hitRects.add(CoverHitArea("review", 0, RectF(pl, y, pr, y + bH)))
        }

        // "左滑开始阅读"按钮，底部居中
        val btnW = 180f * density; val btnBot = vh - systemBottomInsetPx - 42f * density; val btnTop = btnBot - 50f * density
        val btnLeft = cx - btnW / 2f
        val bP = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * density; color = 0xFF00D5BC.toInt() }
        canvas.drawRoundRect(RectF(btnLeft, btnTop, btnLeft + btnW, btnBot), 25f * density, 25f * density, bP)
        textPaint.textSize = 16f * density; textPaint.color = 0xFF00D5BC.toInt(); textPaint.textAlign = Paint.Align.CENTER
        // Only "scroll" gives the downward wording; any other mode shows the left-swipe text.
        val btnText = if (pageMode == "scroll") "下滑开始阅读" else "左滑开始阅读"
        canvas.drawText(btnText, cx, (btnTop + btnBot) / 2f - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2f, textPaint)

        // 还原画笔状态
        textPaint.color = textColor; textPaint.textAlign = Paint.Align.LEFT; textPaint.isFakeBoldText = false
        // The paints are shared with the caller, so the body size comes back as fontSizePx and the
        // title as 1.3× that (48 gives 62.4). Fields not listed here keep the values set in this
        // method.
        textPaint.textSize = fontSizePx; titlePaint.textSize = fontSizePx * 1.3f
    }
}
