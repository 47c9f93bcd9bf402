/*
 * Measures text drawn with one typeface, giving font metrics, integer bounds, path-based bounds
 * and width. All of these go through one lazily created TextPaint that each call reconfigures with
 * size and alignment. That paint and the reusable measuring path are changed on every call without
 * locking, so calls must not overlap across threads. The companion adds letter spacing by putting
 * scaled non-breaking spaces between characters.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ScaleXSpan
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * Simple [Typeface] wrapper for measuring text.
 */
public class DrawableFont(public val font: Typeface) {


    /**
     * Lazy without synchronization, so this paint belongs to one thread.
     */
    public val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        createTextPaint()
    }


    public val dummyMeasurePath: Path by lazy(LazyThreadSafetyMode.NONE) { Path() }

    /**
     * Creates a new [DrawableFont] based on the typeface of an provided [FontAsset]
     */
    public constructor(font: FontAsset) : this(font.typeface)

    public fun fontMetrics(fontSize: Float): Paint.FontMetrics {
        return paint.apply {
            textSize = fontSize
            textAlign = Paint.Align.LEFT
        }.fontMetrics
    }

    public inline fun createTextPaint(params: Paint.() -> Unit = {}): TextPaint {
        return TextPaint().also {
            it.typeface = this.font
            it.isAntiAlias = true
            it.isFilterBitmap = true
            it.textAlign = Paint.Align.LEFT
            it.params()
        }
    }


    public fun approximatelyBoundsOf(
        str: String,
        fontSize: Float,
        destinationRect: Rect = RectRecycler.obtain()
    ): Rect {
        paint.textSize = fontSize
        paint.getTextBounds(str, 0, str.length, destinationRect)
        // Alignment is reset after measuring so later calls start from left alignment again, even
        // after boundsOf has changed it.
        paint.textAlign = Paint.Align.LEFT
        return destinationRect
    }

    public fun boundsOf(
        str: String,
        fontSize: Float,
        destinationRect: MultiRect = MultiRect.obtain(),
        lineSpacing: Float = 1f,
        alignment: Paint.Align = Paint.Align.LEFT
    ): MultiRect {
        paint.textSize = fontSize
        paint.textAlign = alignment
        // The path is laid out with its baseline at the origin, so the bounds are relative to the
        // baseline, and alignment shifts them horizontally.
        paint.getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)
        if (lineSpacing != 1f) {
            // Only the height grows: a height of 20 at a spacing of 1.5 becomes 30.
            destinationRect.height *= lineSpacing
        }
        return destinationRect
    }


    public fun widthOf(str: String, size: Float): Float {
        paint.textSize = size
        return paint.measureText(str)
    }

    public companion object {
        public const val NON_BREAKING_SPACE: String = "\u00A0"

        @JvmStatic
        public fun letterSpaceSpanable(text: CharSequence, letterSpace: Float): Spannable {
            // An existing SpannableStringBuilder is changed in place rather than copied.
            val builder = text as? SpannableStringBuilder ?: SpannableStringBuilder(text)
            // Walking backwards keeps earlier indices valid after each insert, and stopping at 1
            // leaves no space before the first character. For example, "abc" gets spaces at 2,
            // then at 1, giving a, space, b, space, c.
            for (i in (builder.length - 1) downTo 1) {
                builder.insert(i, NON_BREAKING_SPACE).setSpan(
                    ScaleXSpan(letterSpace),
                    i,
                    i + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            return builder
        }
    }
}
