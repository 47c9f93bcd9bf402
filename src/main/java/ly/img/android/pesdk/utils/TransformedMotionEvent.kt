/*
 * Turns raw MotionEvents into one gesture: update stores the current pointer positions and, at
 * each checkpoint, the start positions, and obtainTransformDifference compares the two. A caller
 * that wants rotation and scaling about a fixed point sets it with setFixedCenterPoint after each
 * update, because update clears it. The difference is taken from the first pointer, or the first
 * two, and returned as a pooled TransformDiff that the caller recycles.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool

/**
 * A touch stream in screen pixels, fed by its caller. Differences are taken from the positions at
 * the last checkpoint, where a pointer went down or up.
 */
class TransformedMotionEvent {
    /**
     * Interleaved x, y pairs of the pointers still down, in pointer index order.
     */
    private var positions = FloatArray(0)
    private var startPositions = FloatArray(0)
    private var centerX = Float.NaN
    private var centerY = Float.NaN

    var isCheckpoint = false
        private set
    var isRelease = false
        private set

    val pointerCount: Int
        get() = positions.size / 2

    /** This stream is already in screen pixels. */
    val screenEvent: TransformedMotionEvent
        get() = this

    fun update(event: MotionEvent) {
        val action = event.actionMasked
        isRelease = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
        isCheckpoint = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP
        // A lifting pointer takes no part in the new start values.
        val leaving = if (action == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        positions = (0 until event.pointerCount).filter { it != leaving }
            .flatMap { listOf(event.getX(it), event.getY(it)) }.toFloatArray()
        // The array is shared, not copied; this holds up because every update builds a fresh
        // positions array.
        if (isCheckpoint) startPositions = positions
        // The caller sets the fixed center again for each event that needs it.
        centerX = Float.NaN
        centerY = Float.NaN
    }

    fun getPosition(index: Int) = floatArrayOf(positions[index * 2], positions[index * 2 + 1])

    fun setFixedCenterPoint(x: Float, y: Float) {
        centerX = x
        centerY = y
    }

    /** True if the point, mapped back through [matrix], lies in [rect]. */
    fun isPositionHitting(index: Int, rect: RectF, matrix: Matrix): Boolean {
        val inverse = Matrix().also { matrix.invert(it) }
        val point = getPosition(index).also { inverse.mapPoints(it) }
        return rect.contains(point[0], point[1])
    }

    fun obtainTransformDifference(): TransformDiff = TransformDiff.obtain().also {
        // With no pointer in the current or start state, the pooled defaults come back: no move,
        // scale 1, no turn.
        if (minOf(positions.size, startPositions.size) < 2) return@also
        it.startX = startPositions[0]
        it.startY = startPositions[1]
        it.currentX = positions[0]
        it.currentY = positions[1]
        val hasCenter = !centerX.isNaN()
        val hasTwoPointers = !hasCenter && minOf(positions.size, startPositions.size) >= 4
        if (hasCenter) {
            // The fixed center stays in place: only scale and angle change.
            it.centerX = centerX
            it.centerY = centerY
        } else {
            // One pointer moves by itself, two by their midpoint.
            val last = if (hasTwoPointers) 2 else 0
            // With one pointer, last is 0 and the sum halves back to its own move. With two,
            // starts (100, 100) and (200, 100) moving to (100, 100) and (100, 300) give xDiff (0 -
            // 100) / 2 = -50 and yDiff (0 + 200) / 2 = 100.
            it.xDiff = (positions[0] - startPositions[0] + positions[last] - startPositions[last]) / 2
            it.yDiff = (positions[1] - startPositions[1] + positions[last + 1] - startPositions[last + 1]) / 2
        }
        if (hasCenter || hasTwoPointers) {
            // Scale and angle of the line from the pivot (the center, or the first pointer) to
            // the turning pointer.
            val index = if (hasCenter) 0 else 2
            // Pivoting on the first pointer's own current and start positions removes its
            // movement, so moving both pointers alike changes neither scale nor angle.
            val pivot = if (hasCenter) floatArrayOf(centerX, centerY, centerX, centerY) else
                floatArrayOf(positions[0], positions[1], startPositions[0], startPositions[1])
            val dx = positions[index] - pivot[0]
            val dy = positions[index + 1] - pivot[1]
            val startDx = startPositions[index] - pivot[2]
            val startDy = startPositions[index + 1] - pivot[3]
            it.distance = hypot(dx, dy)
            // With center (100, 100), a pointer going from (110, 100) to (100, 120) gives start
            // vector (10, 0), current vector (0, 20), scale 20 / 10 = 2 and angle 90.
            it.scale = it.distance / hypot(startDx, startDy)
            val angle = Math.toDegrees((atan2(dy, dx) - atan2(startDy, startDx)).toDouble()).toFloat()
            // Kept in -180..180, so crossing the atan2 seam does not turn by a whole circle.
            it.angleDiff = (angle + 540f) % 360f - 180f
        }
    }

    /**
     * Results of one comparison; the internal fields feed orthogonalDistanceTo. Fields the chosen
     * case does not touch keep the pool's reset values.
     */
    class TransformDiff : Recyclable {
        var xDiff = 0f
        var yDiff = 0f
        var scale = 1f
        var angleDiff = 0f
        var distance = 0f
        internal var centerX = 0f
        internal var centerY = 0f
        internal var startX = 0f
        internal var startY = 0f
        internal var currentX = 0f
        internal var currentY = 0f

        override fun recycle() = release(this)

        /**
         * The reset restores every field to its default, so a reused instance never carries values
         * from an earlier gesture.
         */
        companion object : RecyclerPool<TransformDiff>(::TransformDiff, {
            it.xDiff = 0f; it.yDiff = 0f; it.scale = 1f; it.angleDiff = 0f; it.distance = 0f
            it.centerX = 0f; it.centerY = 0f; it.startX = 0f; it.startY = 0f; it.currentX = 0f; it.currentY = 0f
        })
    }
}

/**
 * How far the pointer moved away from the fixed center along the line from the center through
 * ([x], [y]).
 */
fun TransformedMotionEvent.TransformDiff.orthogonalDistanceTo(x: Float, y: Float): Float {
    // Projects the first pointer's movement onto the unit direction from the center to (x, y).
    // With center (100, 100), point (110, 100) and a move from (110, 100) to (100, 120), the dot
    // product -100 over length 10 gives -10. A point on the center returns 0 instead of dividing
    // by zero.
    val length = hypot(x - centerX, y - centerY)
    if (length == 0f) return 0f
    return ((currentX - startX) * (x - centerX) + (currentY - startY) * (y - centerY)) / length
}
