/*
 * Wraps and measures text at a fixed text size of 1000 on the main thread and hands drawing to
 * worker threads. setText, setWidth and invalidate drop the cached lines, which are wrapped again
 * on next use. pushStateToWorker snapshots paint, lines and box size under the drawer's lock, and
 * a WorkerSafe takes the latest snapshot with update before it measures or draws, so workers never
 * touch the main-thread paint or lines.
 */
package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import kotlin.math.ceil
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Lays text out in a box of a given width, in units of a text size of 1000: wrapped at words, a
 * line per '\n' at least, aligned by the paint's textAlign. The main thread changes it; worker
 * threads draw from [workerSafe], a copy of the last pushed state.
 */
class TextInBoundsDrawer {
    companion object {
        private const val TEXT_SIZE = 1000f

        private fun isEmoji(codePoint: Int) = codePoint in 0x1F000..0x1FAFF || codePoint in 0x2600..0x27BF ||
                codePoint == 0xFE0F || codePoint == 0x200D

        @JvmStatic
        fun textContainsEmoji(text: CharSequence) = text.codePoints().anyMatch(::isEmoji)
    }

    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = TEXT_SIZE }
    var text = ""
        private set

    /** The box width; 0 or less means no wrapping. */
    private var width = 0
    private var lines: List<String>? = null

    val lineHeight: Float
        get() = paint.fontSpacing

    private var pushed = WorkerState(TextPaint(paint), emptyList(), 0f, 0f)
    val workerSafe = WorkerSafe()

    fun setText(text: String, resetWidth: Boolean, paint: Paint? = null) {
        if (paint != null && paint !== this.paint) this.paint.set(paint)
        // Forced back to 1000 after copying, so all measurements stay in the same units.
        this.paint.textSize = TEXT_SIZE
        this.text = text
        invalidate(resetWidth)
    }

    fun invalidate(resetWidth: Boolean) {
        lines = null
        if (resetWidth) width = 0
    }

    fun setWidth(width: Int) {
        this.width = width
        lines = null
    }

    private fun obtainLines() = lines ?: wrap(width).also { lines = it }

    /**
     * Splits at '\n' and single spaces and fills each line greedily; a paragraph always yields at
     * least one line, so empty text has one empty line and a height of one lineHeight.
     */
    private fun wrap(maxWidth: Int): List<String> = text.split('\n').flatMap { paragraph ->
        val result = ArrayList<String>()
        var line = ""
        for (word in paragraph.split(' ')) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // A single word wider than the box keeps its own line.
            if (maxWidth > 0 && line.isNotEmpty() && paint.measureText(candidate) > maxWidth) {
                result.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        result + line
    }

    private fun boxWidth(lines: List<String>): Float =
        if (width > 0) width.toFloat() else lines.maxOfOrNull { paint.measureText(it) } ?: 0f

    /**
     * Sets the width to the widest line, at most [maxWidth], and returns it.
     */
    fun resetBoundsToFitSize(maxWidth: Int): Int {
        val widest = wrap(maxWidth).maxOfOrNull { paint.measureText(it) } ?: 0f
        // Example: a widest line of 812.3 with maxWidth 900 gives 813, and a single word wider
        // than maxWidth is still capped at maxWidth.
        setWidth(minOf(ceil(widest).toInt(), maxWidth))
        return width
    }

    fun getRealBounds(rect: MultiRect): MultiRect {
        val lines = obtainLines()
        rect.set(0f, 0f, boxWidth(lines), lines.size * lineHeight)
        return rect
    }

    fun pushStateToWorker() {
        val lines = obtainLines()
        // The paint is copied, and invalidate replaces the lines list rather than editing it, so
        // the snapshot stays fixed.
        val state = WorkerState(TextPaint(paint), lines, boxWidth(lines), lineHeight)
        synchronized(this) { pushed = state }
    }

    private class WorkerState(val paint: TextPaint, val lines: List<String>, val width: Float, val lineHeight: Float)

    inner class WorkerSafe {
        /** Changed by the drawing code; [update] resets it. */
        val paint = TextPaint()
        /**
         * Holds the empty state set at construction until update is called.
         */
        private var state = pushed

        /** Takes the last pushed state. */
        fun update(): WorkerSafe {
            state = synchronized(this@TextInBoundsDrawer) { pushed }
            paint.set(state.paint)
            return this
        }

        fun getRealBounds(rect: MultiRect): MultiRect {
            rect.set(0f, 0f, state.width, state.lines.size * state.lineHeight)
            return rect
        }

        /** The real bounds with the padding that the layer adds round the text. */
        fun obtainRealRectWithBounds(): MultiRect = getRealBounds(MultiRect.obtain()).apply {
            // Adds a fifth of the line height on each side: a lineHeight of 1200 adds 240.
            addMargin(state.lineHeight / 5)
        }

        /**
         * With [drawEmoji] false, emoji are left out at their place, so the text around them stays
         * where it is.
         */
        fun draw(canvas: Canvas, drawEmoji: Boolean) {
            val align = paint.textAlign
            // Alignment is done by hand through x, so the paint draws from the left; the old value
            // is restored at the end.
            paint.textAlign = Paint.Align.LEFT
            state.lines.forEachIndexed { index, line ->
                val lineWidth = paint.measureText(line)
                val x = when (align) {
                    Paint.Align.CENTER -> (state.width - lineWidth) / 2
                    Paint.Align.RIGHT -> state.width - lineWidth
                    else -> 0f
                }
                // ascent is negative, so the first baseline sits that far below the top.
                val y = index * state.lineHeight - paint.ascent()
                var start = 0
                while (start < line.length) {
                    var end = start
                    // Collects a run of non-emoji code points, or the whole rest of the line when
                    // emoji are drawn.
                    while (end < line.length && (drawEmoji || !isEmoji(line.codePointAt(end)))) {
                        end += Character.charCount(line.codePointAt(end))
                    }
                    if (end > start) {
                        // Each run starts after the width of everything before it, emoji included,
                        // which keeps gaps where skipped emoji would be.
                        canvas.drawText(line, start, end, x + paint.measureText(line, 0, start), y, paint)
                    } else {
                        // An emoji at start is skipped by its char count, which is two for a
                        // surrogate pair.
                        end += Character.charCount(line.codePointAt(end))
                    }
                    start = end
                }
            }
            paint.textAlign = align
        }
    }
}
