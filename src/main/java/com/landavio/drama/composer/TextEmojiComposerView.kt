/*
 * Provides a React Native composer view that edits text whose stored form holds bracketed emoji
 * tokens, while the embedded EditText shows each token as one placeholder character drawn as an
 * image. Two forms are kept in step: the raw string and raw selection held in fields, and the
 * editor string, which also carries zero-width spacers; the conversion helpers map text and
 * offsets between them. User typing flows through the TextWatcher, which rebuilds the raw text,
 * renormalizes the editor when needed and emits onChangeText, while the public methods edit the
 * raw text and push it back through updateText. The updating flag marks the view's own edits so
 * the watcher and the selection listener ignore them.
 */
package com.landavio.drama.composer

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.text.LineBreakConfig
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatEditText
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.landavio.drama.R
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hosts one EmojiEditText filling its width; the public methods treat the raw text field as the
 * source of truth, while user typing makes the editor the source and is copied back into the
 * field.
 */
class TextEmojiComposerView(
  private val reactContext: ThemedReactContext,
) : FrameLayout(reactContext) {
  /**
   * Maps one raw token to the single character that stands for it in the editor; a drawableRes of
   * 0 means no resource, and a non-blank imageUri is tried before the resource when loading.
   */
  private data class CustomEmojiSpec(
    val token: String,
    val displayChar: Char,
    val drawableRes: Int,
    val imageUri: String? = null,
  )

  private val inputMethodManager =
    reactContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  private val editText = EmojiEditText(reactContext)

  /**
   * Built-in tokens; every entry has a distinct token, display character and drawable, so a lookup
   * by either key finds at most one default. Custom specs are placed before these, so they win the
   * firstOrNull lookups.
   */
  private val defaultSpecs = listOf(
    CustomEmojiSpec("[emoji:anger]", '\uE001', R.drawable.drawableSlot1),
    CustomEmojiSpec("[emoji:bloodshot]", '\uE002', R.drawable.drawableSlot2),
    CustomEmojiSpec("[emoji:clap]", '\uE003', R.drawable.drawableSlot3),
    CustomEmojiSpec("[emoji:cool]", '\uE004', R.drawable.drawableSlot4),
    CustomEmojiSpec("[emoji:cry]", '\uE005', R.drawable.drawableSlot5),
    CustomEmojiSpec("[emoji:dark_circles]", '\uE006', R.drawable.drawableSlot6),
    CustomEmojiSpec("[emoji:doubt]", '\uE007', R.drawable.drawableSlot7),
    CustomEmojiSpec("[emoji:facepalm]", '\uE008', R.drawable.drawableSlot8),
    CustomEmojiSpec("[emoji:faint]", '\uE009', R.drawable.drawableSlot9),
    CustomEmojiSpec("[emoji:fire]", '\uE00A', R.drawable.drawableSlot10),
    CustomEmojiSpec("[emoji:follow]", '\uE00B', R.drawable.drawableSlot11),
    CustomEmojiSpec("[emoji:frozen]", '\uE00C', R.drawable.drawableSlot12),
    CustomEmojiSpec("[emoji:giggle]", '\uE00D', R.drawable.drawableSlot13),
    CustomEmojiSpec("[emoji:happy]", '\uE00E', R.drawable.drawableSlot14),
    CustomEmojiSpec("[emoji:heart]", '\uE00F', R.drawable.drawableSlot15),
    CustomEmojiSpec("[emoji:hit]", '\uE010', R.drawable.drawableSlot16),
    CustomEmojiSpec("[emoji:kiss]", '\uE012', R.drawable.drawableSlot17),
    CustomEmojiSpec("[emoji:laugh]", '\uE013', R.drawable.drawableSlot18),
    CustomEmojiSpec("[emoji:moved]", '\uE014', R.drawable.drawableSlot19),
    CustomEmojiSpec("[emoji:naughty]", '\uE015', R.drawable.drawableSlot20),
    CustomEmojiSpec("[emoji:nose_pick]", '\uE016', R.drawable.drawableSlot21),
    CustomEmojiSpec("[emoji:shocked]", '\uE017', R.drawable.drawableSlot22),
    CustomEmojiSpec("[emoji:shy]", '\uE018', R.drawable.drawableSlot23),
    CustomEmojiSpec("[emoji:sleepy]", '\uE019', R.drawable.drawableSlot24),
    CustomEmojiSpec("[emoji:smile]", '\uE01A', R.drawable.drawableSlot25),
    CustomEmojiSpec("[emoji:surprise]", '\uE01B', R.drawable.drawableSlot26),
    CustomEmojiSpec("[emoji:swag]", '\uE01C', R.drawable.drawableSlotExtra1),
    CustomEmojiSpec("[emoji:sweat_1]", '\uE01D', R.drawable.drawableSlotExtra3),
    CustomEmojiSpec("[emoji:sweat]", '\uE01E', R.drawable.drawableSlotExtra2),
    CustomEmojiSpec("[emoji:think]", '\uE01F', R.drawable.drawableSlotExtra4),
    CustomEmojiSpec("[emoji:witty]", '\uE020', R.drawable.drawableSlotExtra5),
    CustomEmojiSpec("[emoji:yawn]", '\uE021', R.drawable.drawableSlotExtra6),
    CustomEmojiSpec("[emoji:yeah]", '\uE022', R.drawable.drawableSlotExtra7),
  )
  /**
   * Active specs, replaced by setCustomEmojiSpecs; every conversion, span pass and backspace
   * lookup reads this list, so changing it requires the text to be rendered again.
   */
  private var specs = defaultSpecs

  /**
   * Raw text with tokens in bracket form and no zero-width spacers; this is the value onChangeText
   * emits.
   */
  private var text: String = ""
  private var placeholder: String = ""
  private var editable = true
  private var inputEnabled = true
  /**
   * Selection in raw offsets, clamped to 0..text.length by updateText; start may lie after end, so
   * callers order the pair with minOf and maxOf before use.
   */
  private var selectionStart = 0
  private var selectionEnd = 0
  /**
   * True while code in this view changes the editor, so afterTextChanged and the selection
   * listener skip the edits the view makes itself.
   */
  private var updating = false
  /**
   * Spacer that exists only in editor text; both conversions strip it, so it never reaches the raw
   * text.
   */
  private val zeroWidthChar = '\u200B'

  /**
   * Configuration must come before bindInput, and the initial updateText emits no change event for
   * the empty start.
   */
  init {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    configureEditText()
    bindInput()
    updateText("")
    applyEnabledState()
  }

  private fun configureEditText() {
    editText.layoutParams = LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT,
    )
    editText.setBackgroundColor(Color.TRANSPARENT)
    // With heightPixels 2400, scaleHeight(72f) gives 2400*72/874 ≈ 197.7, clamped to 72*1.12 =
    // 80.64 and rounded to 81, which dpToPx then converts to pixels.
    editText.minHeight = dpToPx(scaleHeight(72f).toFloat())
    editText.maxHeight = dpToPx(scaleHeight(104f).toFloat())
    editText.isSingleLine = false
    editText.maxLines = Int.MAX_VALUE
    editText.ellipsize = null
    editText.gravity = Gravity.TOP or Gravity.START
    editText.textDirection = android.view.View.TEXT_DIRECTION_LOCALE
    editText.textLocale = Locale.SIMPLIFIED_CHINESE
    editText.setTextColor(Color.parseColor("#222222"))
    editText.setHintTextColor(Color.parseColor("#C0C0C0"))
    editText.highlightColor = Color.parseColor("#331BD8B0")
    // On a screen 1080 pixels wide, scaleWidth(11f) gives 1080*11/402 ≈ 29.6, which is clamped to
    // the upper bound 12.65 sp.
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, scaleWidth(11.0f))
    // Multiplier only, with no added spacing; when both values hit their upper clamp it is
    // 14.95/10.35 ≈ 1.44, and maxOf keeps the divisor at least 1.
    editText.setLineSpacing(0f, scaleWidth(13f) / maxOf(1f, scaleWidth(9f)))
    editText.inputType = InputType.TYPE_CLASS_TEXT or
      InputType.TYPE_TEXT_FLAG_MULTI_LINE or
      InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    // Keeps the keyboard from taking over the whole screen with its own extract editor, as it can
    // in landscape.
    editText.imeOptions = editText.imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN
    editText.setPadding(0, 0, 0, 0)
    editText.includeFontPadding = false
    editText.setHorizontallyScrolling(false)
    editText.breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
    editText.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    // The line-break style setters exist only from API 33; NONE applies no special phrase or
    // strictness rule on those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      editText.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_NONE)
      editText.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE)
    }
    addView(editText)
  }

  private fun bindInput() {
    // Records each user-driven selection change in raw offsets, so a later insertText or
    // deleteBackward can start from it; changes the view makes itself are skipped while updating
    // is set.
    editText.setSelectionListener { start, end ->
      if (updating) {
        return@setSelectionListener
      }

      selectionStart = currentEditorIndexToRaw(start)
      selectionEnd = currentEditorIndexToRaw(end)
    }

    editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

      // Runs after each user edit: it rebuilds the raw text from the editor and derives editor
      // text from that raw again. If the two editor strings differ (a spacer is needed, or a token
      // typed out in full became an emoji), it rewrites the editor under the updating flag so this
      // watcher is not re-entered.
      override fun afterTextChanged(s: Editable?) {
        if (updating || s == null) {
          return
        }

        val displayText = s.toString()
        val rawText = editorTextToRaw(displayText)
        // Taken first, so the selection below is clamped to the new raw length.
        text = rawText
        // Offsets are measured against the display text before normalizing, because the editor
        // selection still refers to it.
        val nextSelectionStart = editorIndexToRaw(editText.selectionStart.coerceAtLeast(0), displayText)
        val nextSelectionEnd = editorIndexToRaw(editText.selectionEnd.coerceAtLeast(0), displayText)
        // A caret at the end is tracked separately because spacers make editor and raw offsets
        // drift apart; here the end stays the end after normalizing.
        val isCaretAtEnd = editText.selectionStart.coerceAtLeast(0) == displayText.length &&
          editText.selectionEnd.coerceAtLeast(0) == displayText.length
        // Typing b after a gives raw ab but normalized text a, spacer, b of length 3, so the
        // editor is rewritten and the caret is put back at its end.
        val normalizedEditorText = toEditorText(rawText)

        if (normalizedEditorText != s.toString()) {
          updating = true
          editText.setText(normalizedEditorText)
          text = rawText
          if (isCaretAtEnd) {
            editText.setSelectionClamped(normalizedEditorText.length)
          } else {
            editText.setSelectionClamped(
              rawToEditorIndex(nextSelectionStart),
              rawToEditorIndex(nextSelectionEnd),
            )
          }
          // setText drops the old spans, so they are rebuilt on the new editable.
          applyEmojiSpans(editText.editableText)
          updating = false
        } else {
          // Even when normalizing changed nothing, spans are rebuilt, since the edit may have
          // added or removed display characters.
          applyEmojiSpans(s)
          if (isCaretAtEnd) {
            editText.setSelectionClamped(displayText.length)
          }
        }

        // Selection is read back after any rewrite, so the raw fields match what the editor now
        // shows.
        text = rawText
        if (isCaretAtEnd) {
          selectionStart = text.length
          selectionEnd = text.length
        } else {
          selectionStart = currentEditorIndexToRaw(editText.selectionStart.coerceAtLeast(0))
          selectionEnd = currentEditorIndexToRaw(editText.selectionEnd.coerceAtLeast(0))
        }
        postScrollToCursor()
        emitChangeText(text)
      }
    })
  }

  /**
   * Derives every editor interaction flag from editable and inputEnabled. A read-only view also
   * loses focus, while inputEnabled false keeps focus and caret but hides the soft keyboard and
   * stops it opening on focus.
   */
  private fun applyEnabledState() {
    editText.isEnabled = editable
    editText.isFocusable = editable
    editText.isFocusableInTouchMode = editable
    editText.isCursorVisible = editable
    editText.showSoftInputOnFocus = inputEnabled && editable
    editText.setTextColor(Color.parseColor(if (editable) "#222222" else "#A0A0A0"))

    if (!editable) {
      hideKeyboard()
    } else if (!inputEnabled) {
      inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }
  }

  /**
   * Replaces the raw text and selection, then rebuilds the editor text, spans and selection from
   * them under the updating flag. The defaults keep the current selection, clamped to the new
   * length. It emits onChangeText only when asked, so updates driven by props do not echo back.
   */
  private fun updateText(
    value: String,
    nextSelectionStartRaw: Int = selectionStart,
    nextSelectionEndRaw: Int = selectionEnd,
    shouldEmitChange: Boolean = false,
  ) {
    updating = true
    text = value
    selectionStart = nextSelectionStartRaw.coerceAtLeast(0).coerceIn(0, text.length)
    selectionEnd = nextSelectionEndRaw.coerceAtLeast(0).coerceIn(0, text.length)
    editText.setText(toEditorText(value))
    applyEmojiSpans(editText.editableText)
    editText.setSelectionClamped(
      rawToEditorIndex(selectionStart),
      rawToEditorIndex(selectionEnd),
    )
    postScrollToCursor()
    updating = false

    if (shouldEmitChange) {
      emitChangeText(text)
    }
  }

  /**
   * Sums the raw length of each editor character before the offset: spacers count 0, display
   * characters their token length, others 1. For raw a[emoji:fire]b the editor holds a, the fire
   * character, a spacer and b, so offset 4 maps to 1+12+0+1 = 14. The result is capped at the
   * current raw length, so text must already hold the matching raw string.
   */
  private fun editorIndexToRaw(editorIndex: Int, editorText: String): Int {
    val clampedEditorIndex = editorIndex.coerceAtLeast(0).coerceAtMost(editorText.length)
    var rawIndex = 0

    for (index in 0 until clampedEditorIndex) {
      if (index >= editorText.length) {
        break
      }

      val char = editorText[index]
      if (char == zeroWidthChar) {
        continue
      }

      val spec = specs.firstOrNull { it.displayChar == char }
      rawIndex += spec?.token?.length ?: 1
    }

    return rawIndex.coerceAtMost(text.length)
  }

  /**
   * Inverse of toEditorText: it drops every zero-width space, including one the user typed or
   * pasted, and expands display characters back into their tokens.
   */
  private fun editorTextToRaw(editorText: String): String {
    if (editorText.isEmpty()) {
      return editorText
    }

    return buildString {
      for (char in editorText) {
        if (char == zeroWidthChar) {
          continue
        }

        val spec = specs.firstOrNull { it.displayChar == char }
        append(spec?.token ?: char)
      }
    }
  }

  /**
   * Reads the editor's current content, so the result is only meaningful while that content
   * matches the text field.
   */
  private fun currentEditorIndexToRaw(editorIndex: Int): Int {
    val editorText = editText.text?.toString() ?: ""
    return editorIndexToRaw(editorIndex, editorText)
  }

  /**
   * Renders the raw prefix up to the offset and takes its length. No spacer follows the prefix's
   * last character, so raw 13 in a[emoji:fire]b gives editor 2, which puts the caret before the
   * spacer that precedes b.
   */
  private fun rawToEditorIndex(rawIndex: Int): Int {
    val clampedRawIndex = rawIndex.coerceAtLeast(0).coerceAtMost(text.length)
    return toEditorText(text.substring(0, clampedRawIndex)).length
  }

  // Replaces tokens with their display characters and inserts zero-width spacers before ASCII word characters.
  private fun toEditorText(rawText: String): String {
    val displayText = tokensToDisplay(rawText)
    if (displayText.isEmpty()) {
      return displayText
    }

    return buildString(displayText.length * 2) {
      displayText.forEachIndexed { index, char ->
        append(char)
        if (shouldInsertSpacer(displayText, index)) {
          append(zeroWidthChar)
        }
      }
    }
  }

  /**
   * Replaces tokens in spec order, then removes any spacer already present so that toEditorText
   * never doubles them.
   */
  private fun tokensToDisplay(source: String): String {
    var output = source
    specs.forEach { spec ->
      output = output.replace(spec.token, spec.displayChar.toString())
    }
    return output.replace(zeroWidthChar.toString(), "")
  }

  /**
   * True when a spacer should follow index: neither neighbour is whitespace and the next one is an
   * ASCII letter or digit. The last character never gets one; in hi! only the gap between h and i
   * qualifies.
   */
  private fun shouldInsertSpacer(displayText: String, index: Int): Boolean {
    if (index < 0 || index >= displayText.lastIndex) {
      return false
    }

    val current = displayText[index]
    val next = displayText[index + 1]
    val currentAscii = isAsciiWordChar(current)
    val nextAscii = isAsciiWordChar(next)

    if (current.isWhitespace() || next.isWhitespace()) {
      return false
    }

    if (currentAscii && nextAscii) {
      return true
    }

    if (!currentAscii && nextAscii) {
      return true
    }

    return false
  }

  /**
   * Display characters never count as word characters, and code < 128 limits the test to ASCII
   * letters and digits.
   */
  private fun isAsciiWordChar(char: Char): Boolean {
    return specs.none { it.displayChar == char } && char.isLetterOrDigit() && char.code < 128
  }

  /**
   * Finds where the unit that ends at index begins, for backspace: a whole token if the raw text
   * has one ending exactly there (first match in spec order), otherwise a surrogate pair,
   * otherwise one char. For hi[emoji:fire] and index 14 it returns 2.
   */
  private fun previousTokenStart(index: Int): Int {
    if (index <= 0) {
      return 0
    }

    val matchedSpec = specs.firstOrNull { spec ->
      val candidateStart = index - spec.token.length
      candidateStart >= 0 && text.startsWith(spec.token, candidateStart)
    }
    if (matchedSpec != null) {
      return index - matchedSpec.token.length
    }

    val offset = index - 1
    if (offset > 0 &&
      text[offset].isLowSurrogate() &&
      text[index - 2].isHighSurrogate()
    ) {
      return index - 2
    }

    return offset
  }

  /**
   * Removes every ImageSpan, then adds one for each display character, sized to the current text
   * size; the drawable is loaded again for each occurrence.
   */
  private fun applyEmojiSpans(target: Editable?) {
    if (target == null) {
      return
    }

    target.getSpans(0, target.length, ImageSpan::class.java).forEach { span ->
      target.removeSpan(span)
    }

    // The height is never below 14 dp; a textSize of 40 px gives 42 px.
    val size = maxOf(dpToPx(14f), (editText.textSize * 1.05f).roundToInt())
    val gap = dpToPx(1f)

    for (index in 0 until target.length) {
      val char = target[index]
      val spec = specs.firstOrNull { it.displayChar == char } ?: continue
      val sourceDrawable = loadSpecDrawable(spec) ?: continue
      val sourceIntrinsicHeight = maxOf(1, sourceDrawable.intrinsicHeight)
      val sourceIntrinsicWidth = maxOf(1, sourceDrawable.intrinsicWidth)
      val aspectRatio = sourceIntrinsicWidth.toFloat() / sourceIntrinsicHeight.toFloat()
      val drawableHeight = size
      // Width follows the source aspect ratio but is never narrower than the height, so a 2:1
      // image at height 42 becomes 84 wide.
      val drawableWidth = maxOf(drawableHeight, (drawableHeight * aspectRatio).roundToInt())
      // Give each span its own drawable instance so bounds are not shared between spans.
      val drawable = sourceDrawable.constantState?.newDrawable()?.mutate() ?: sourceDrawable
      drawable.setBounds(0, 0, drawableWidth, drawableHeight)
      if (char == spec.displayChar) {
        target.setSpan(
          EmojiImageSpan(drawable, gap),
          index,
          index + 1,
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
      }
      println("Emoji height: ${sourceIntrinsicWidth}")
      println("Emoji height: ${sourceIntrinsicHeight}")
      println("Emoji height: ${aspectRatio}")
      println("Emoji height: ${drawableWidth}")
      println("Emoji height: ${drawable}")
    }
  }

  /**
   * Image span that centres its drawable on the font's vertical middle instead of using ImageSpan
   * alignment, and reserves extra width after the image.
   */
  private class EmojiImageSpan(
    drawable: Drawable,
    private val extraSpacingPx: Int,
  ) : ImageSpan(drawable, ALIGN_BOTTOM) {
    override fun draw(
      canvas: Canvas,
      text: CharSequence,
      start: Int,
      end: Int,
      x: Float,
      top: Int,
      y: Int,
      bottom: Int,
      paint: Paint,
    ) {
      val targetDrawable = drawable
      canvas.save()
      val metrics = paint.fontMetricsInt
      // y is the baseline, so y + descent - (descent - ascent)/2 is the middle of the font box;
      // with ascent -30, descent 10, y 100 and a 42 px drawable, the middle is 90 and the top
      // lands at 69.
      val transY = y + metrics.descent - (metrics.descent - metrics.ascent) / 2 -
        targetDrawable.bounds.height() / 2
      canvas.translate(x, transY.toFloat())
      targetDrawable.draw(canvas)
      canvas.restore()
    }

    /**
     * Widens the line's font metrics so the drawable, centred on the same middle as in draw, fits:
     * with ascent -30, descent 10 and height 42 the centre is -10 and fm spans -31 to 11. The
     * width is the drawable's right edge plus the gap, so the gap falls after the image.
     */
    override fun getSize(
      paint: Paint,
      text: CharSequence,
      start: Int,
      end: Int,
      fm: Paint.FontMetricsInt?,
    ): Int {
      val rect = drawable.bounds
      if (fm != null) {
        val metrics = paint.fontMetricsInt
        val center = metrics.ascent + (metrics.descent - metrics.ascent) / 2
        val halfHeight = rect.height() / 2
        fm.ascent = center - halfHeight
        fm.descent = center + halfHeight
        fm.top = fm.ascent
        fm.bottom = fm.descent
      }
      return rect.right + extraSpacingPx
    }
  }

  private fun dpToPx(value: Float): Int {
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      value,
      resources.displayMetrics,
    ).roundToInt()
  }

  /**
   * Sends onChangeText with a map holding the raw text to the JS side; nothing is sent while the
   * view has no id.
   */
  private fun emitChangeText(value: String) {
    val viewId = id
    if (viewId == NO_ID) {
      return
    }

    val eventDispatcher = reactContext.getJSModule(RCTEventEmitter::class.java)
    val event = Arguments.createMap().apply {
      putString("text", value)
    }
    eventDispatcher.receiveEvent(viewId, "onChangeText", event)
  }

  /**
   * Scales by screen width in pixels against a design width of 402, clamped to 95–115 percent of
   * the input value.
   */
  private fun scaleWidth(value: Float, minScale: Float = 0.95f, maxScale: Float = 1.15f): Float {
    val designWidth = 402f
    val scaled = resources.displayMetrics.widthPixels * (value / designWidth)
    return scaled.coerceIn(value * minScale, value * maxScale)
  }

  /**
   * Same scheme by screen height against 874, clamped to 90–112 percent and rounded.
   */
  private fun scaleHeight(value: Float, minScale: Float = 0.9f, maxScale: Float = 1.12f): Int {
    val designHeight = 874f
    val scaled = resources.displayMetrics.heightPixels * (value / designHeight)
    return scaled.coerceIn(value * minScale, value * maxScale).roundToInt()
  }

  /**
   * Posted so it runs after layout reflects the new text; it then scrolls so the bottom of the
   * caret's line sits at the bottom of the view. A line bottom of 300 in a 200 px view with no
   * bottom padding scrolls to 100, and the target is never below 0.
   */
  private fun postScrollToCursor() {
    editText.post {
      val cursor = editText.selectionEnd.coerceAtLeast(0)
      editText.bringPointIntoView(cursor)

      val layout = editText.layout ?: return@post
      val line = layout.getLineForOffset(cursor)
      val desiredScrollY =
        (layout.getLineBottom(line) - editText.height + editText.totalPaddingBottom).coerceAtLeast(0)

      if (desiredScrollY != editText.scrollY) {
        editText.scrollTo(0, desiredScrollY)
      }
    }
  }

  /**
   * Clamps both ends to the editor length and orders them, since callers may pass start after end;
   * if setSelection still throws, a collapsed caret is set instead.
   */
  private fun EmojiEditText.setSelectionClamped(start: Int, end: Int = start) {
    val textLength = this.text?.length ?: 0
    val clampedStart = start.coerceAtLeast(0).coerceAtMost(textLength)
    val clampedEnd = end.coerceAtLeast(0).coerceAtMost(textLength)
    try {
      if (clampedStart == clampedEnd) {
        setSelection(clampedStart)
      } else {
        setSelection(minOf(clampedStart, clampedEnd), maxOf(clampedStart, clampedEnd))
      }
    } catch (_: IndexOutOfBoundsException) {
      setSelection(clampedStart.coerceAtLeast(0).coerceAtMost(textLength))
    }
  }

  private fun loadSpecDrawable(spec: CustomEmojiSpec): Drawable? {
    val fileUri = spec.imageUri
    if (!fileUri.isNullOrBlank()) {
      val decoded = BitmapFactory.decodeFile(fileUri.removePrefix("file://"))
      if (decoded != null) {
        return BitmapDrawable(resources, decoded)
      }
    }

    if (spec.drawableRes != 0) {
      return AppCompatResources.getDrawable(reactContext, spec.drawableRes)
    }

    return null
  }

  /**
   * Returns null when the key is missing or holds null, so getString is only called on a present
   * value.
   */
  private fun ReadableMap.getOptionalString(key: String): String? {
    return if (hasKey(key) && !isNull(key)) getString(key) else null
  }

  /**
   * Syncs from the editor first because the raw fields may lag behind it. It deletes the selected
   * raw range if there is one; otherwise it removes the unit before the caret found by
   * previousTokenStart, so a token goes as a whole, then emits the change.
   */
  fun deleteBackward() {
    syncFromEditor()
    val safeStart = minOf(selectionStart, selectionEnd)
    val safeEnd = maxOf(selectionStart, selectionEnd)
    if (safeStart != safeEnd) {
      val nextText = StringBuilder(text)
        .delete(safeStart, safeEnd)
        .toString()
      updateText(nextText, safeStart, safeStart, shouldEmitChange = true)
      return
    }

    if (safeStart == 0) {
      return
    }

    val start = previousTokenStart(safeStart)
    val nextText = text.removeRange(start, safeStart)
    updateText(nextText, start, start, shouldEmitChange = true)
  }

  /**
   * Focus is requested 20 ms later, checking editable again since it may change meanwhile; the
   * stored raw selection is reapplied, and the soft keyboard is shown or hidden according to
   * inputEnabled.
   */
  fun focusInputDelayed() {
    if (!editable) {
      return
    }

    postDelayed({
      if (!editable) {
        return@postDelayed
      }

      editText.requestFocus()
      restoreSelection()
      if (inputEnabled) {
        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
      } else {
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
      }
    }, 20)
  }

  fun hideKeyboard() {
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    editText.clearFocus()
  }

  /**
   * Replaces the current raw selection with rawText and puts the caret after it; tokens inside
   * rawText become emojis when updateText renders them.
   */
  fun insertText(rawText: String) {
    syncFromEditor()
    val safeStart = minOf(selectionStart, selectionEnd)
    val safeEnd = maxOf(selectionStart, selectionEnd)
    val nextText = StringBuilder(text.length + rawText.length)
      .append(text.substring(0, safeStart))
      .append(rawText)
      .append(text.substring(safeEnd))
      .toString()
    val caret = safeStart + rawText.length

    updateText(nextText, caret, caret, shouldEmitChange = true)
  }

  /**
   * An entry needs a non-blank token, a non-blank displayChar (only its first character is used),
   * and either a non-blank imageUri or an androidDrawable name that resolves. getIdentifier
   * returns 0 for unknown names, so such an entry is dropped unless it has an imageUri.
   */
  fun setCustomEmojiSpecs(rawSpecs: ReadableArray?) {
    val customSpecs = buildList {
      if (rawSpecs != null) {
        for (index in 0 until rawSpecs.size()) {
          val item = rawSpecs.getMap(index) ?: continue
          val token = item.getOptionalString("token")?.takeIf { it.isNotBlank() } ?: continue
          val displayChar = item.getOptionalString("displayChar")?.takeIf { it.isNotBlank() }?.get(0) ?: continue
          val imageUri = item.getOptionalString("imageUri")?.takeIf { it.isNotBlank() }
          val androidDrawable = item.getOptionalString("androidDrawable")?.takeIf { it.isNotBlank() }
          val drawableRes = if (androidDrawable != null) {
            resources.getIdentifier(androidDrawable, "drawable", reactContext.packageName)
          } else {
            0
          }

          if (imageUri != null || drawableRes != 0) {
            add(CustomEmojiSpec(
              token = token,
              displayChar = displayChar,
              drawableRes = drawableRes,
              imageUri = imageUri,
            ))
          }
        }
      }
    }

    // Custom entries come first, so on a duplicate token the custom one is kept; the unchanged raw
    // text is then rendered again with the new characters and images, without emitting.
    specs = (customSpecs + defaultSpecs).distinctBy { it.token }
    updateText(text, selectionStart, selectionEnd)
  }

  /**
   * Returns early when the value is unchanged, so no keyboard hiding or focus change happens
   * needlessly.
   */
  fun setEditable(value: Boolean) {
    if (editable == value) {
      return
    }

    editable = value
    applyEnabledState()
  }

  fun setInputEnabled(value: Boolean) {
    if (inputEnabled == value) {
      return
    }

    inputEnabled = value
    applyEnabledState()
  }

  fun setPlaceholder(value: String) {
    if (placeholder == value) {
      return
    }

    placeholder = value
    editText.hint = value
  }

  /**
   * Applies an incoming value. If it already equals the stored text or what the editor shows, only
   * the raw field is resynced. While the editor has focus, the value is ignored and the editor's
   * content kept, so typing is not overwritten; otherwise the editor is rendered again, keeping
   * the stored selection clamped to the new length, without emitting.
   */
  fun setValue(value: String) {
    val syncedEditorText = editorTextToRaw(editText.text?.toString() ?: "")
    if (text == value || syncedEditorText == value) {
      text = syncedEditorText
      return
    }

    if (editText.hasFocus()) {
      text = syncedEditorText
    } else {
      text = value
      updateText(value)
    }
  }

  /**
   * Recomputes the raw text and raw selection from the editor, since the fields can lag behind it;
   * a caret at the editor's end maps straight to the raw end.
   */
  private fun syncFromEditor() {
    val editorText = editText.text?.toString() ?: ""
    val rawText = editorTextToRaw(editorText)
    val currentEditorSelectionStart = editText.selectionStart.coerceAtLeast(0)
    val currentEditorSelectionEnd = editText.selectionEnd.coerceAtLeast(0)
    val isCaretAtEnd = currentEditorSelectionStart == editorText.length &&
      currentEditorSelectionEnd == editorText.length
    text = rawText
    if (isCaretAtEnd) {
      selectionStart = rawText.length
      selectionEnd = rawText.length
      return
    }

    selectionStart = editorIndexToRaw(currentEditorSelectionStart, editorText)
    selectionEnd = editorIndexToRaw(currentEditorSelectionEnd, editorText)
  }

  /**
   * EditText that reports every selection change to one listener; the listener is null until set,
   * so changes before that go unreported.
   */
  private class EmojiEditText(context: Context) : AppCompatEditText(context) {
    private var selectionListener: ((Int, Int) -> Unit)? = null

    fun setSelectionListener(listener: ((Int, Int) -> Unit)?) {
      selectionListener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
      super.onSelectionChanged(selStart, selEnd)
      selectionListener?.invoke(selStart, selEnd)
    }
  }

  /**
   * Reapplies the stored raw selection to the editor; the updating flag keeps the selection
   * listener from converting it back and overwriting the stored raw offsets.
   */
  private fun restoreSelection() {
    if (updating) {
      return
    }

    if (!editText.isFocused && !editable) {
      return
    }

    updating = true
    editText.setSelectionClamped(
      rawToEditorIndex(selectionStart),
      rawToEditorIndex(selectionEnd),
    )
    updating = false
  }
}
