/*
 * Computes snapping for a sprite on screen. Each FromSnapSystem call takes the sprite's unsnapped
 * position or angle and returns where to show it, while each ToSnapSystem call turns a shown value
 * back into the one the caller should keep working from. Per-axis arrays carry state between
 * calls, so calls for one axis must come in gesture order, and reset starts a new gesture.
 * drawSnappingGuides then draws lines for the targets that are held.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Magnetic guides for a sprite that is moved or turned on screen. A value within the snap range
 * of a target is held there; when it leaves the range it goes on from the target instead of
 * jumping, and the caller moves its start by the difference left in [appliedOffsetX]/[appliedOffsetY].
 */
class SnappingHelper(
    snapRangeInDp: Float,
    private val paddingLeft: Float,
    private val paddingTop: Float,
    private val paddingRight: Float,
    private val paddingBottom: Float,
    private val snapToHorizontalCenter: Boolean,
    private val snapToVerticalCenter: Boolean,
    private val sortedRotationSnapPoints: FloatArray,
    stateHandler: StateHandler
) {
    private val density = stateHandler.context.resources.displayMetrics.density
    /**
     * Range in pixels: 8 dp on a density-2 screen is 16 px.
     */
    private val range = snapRangeInDp * density

    // Per axis (x, y, rotation): the target the value is held at and the last unsnapped value;
    // for x and y also the guide line shown for the target and the target just left (not caught
    // again until the value is out of its range). NaN is none.
    private val held = floatArrayOf(Float.NaN, Float.NaN, Float.NaN)
    private val raw = FloatArray(3)
    private val guide = floatArrayOf(Float.NaN, Float.NaN)
    private val left = floatArrayOf(Float.NaN, Float.NaN)
    private val offset = FloatArray(2)

    val appliedOffsetX: Float
        get() = offset[0]
    val appliedOffsetY: Float
        get() = offset[1]

    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = density
    }

    fun hasOffset() = appliedOffsetX != 0f || appliedOffsetY != 0f

    fun reset() {
        held.fill(Float.NaN)
        guide.fill(Float.NaN)
        left.fill(Float.NaN)
        offset.fill(0f)
    }

    fun mapXFromSnapSystem(x: Float, cropRegion: RectF, spriteRect: RectF): Float {
        // Paddings are fractions of the crop size: padding 0.1 on a crop from 0 to 1000 puts the
        // line at 100.
        val start = cropRegion.left + paddingLeft * cropRegion.width()
        val end = cropRegion.right - paddingRight * cropRegion.width()
        val half = spriteRect.width() / 2
        return snap(0, x, start, end, half, cropRegion.centerX(), snapToHorizontalCenter)
    }

    fun mapYFromSnapSystem(y: Float, cropRegion: RectF, spriteRect: RectF): Float {
        val start = cropRegion.top + paddingTop * cropRegion.height()
        val end = cropRegion.bottom - paddingBottom * cropRegion.height()
        val half = spriteRect.height() / 2
        return snap(1, y, start, end, half, cropRegion.centerY(), snapToVerticalCenter)
    }

    /**
     * Targets are the positions at which the sprite's bounds touch the padding lines, and the
     * center where enabled. Only a value that leaves a held target keeps an offset.
     */
    private fun snap(axis: Int, value: Float, start: Float, end: Float, half: Float, center: Float, withCenter: Boolean): Float {
        // Each pair is the target position of the sprite center and the line drawn for it; for
        // example, start 100 and half width 30 give target 130 with its guide at 100.
        val targets = listOfNotNull(start + half to start, end - half to end, if (withCenter) center to center else null)
        val result = hold(axis, value, targets)
        return if (result.isNaN()) value else result
    }

    /** Returns the target the value is held at, the one it leaves, or NaN. */
    private fun hold(axis: Int, value: Float, targets: List<Pair<Float, Float>>): Float {
        raw[axis] = value
        offset[axis] = 0f
        // A target that was left becomes catchable again once the value is a full range away from
        // it.
        if (abs(value - left[axis]) >= range) left[axis] = Float.NaN
        // While left is NaN every target passes this filter, since NaN equals nothing.
        val nearest = targets.filter { it.first != left[axis] }.minByOrNull { abs(it.first - value) }
        val wasHeld = held[axis]
        if (nearest != null && abs(nearest.first - value) < range) {
            held[axis] = nearest.first
            guide[axis] = nearest.second
            return nearest.first
        }
        held[axis] = Float.NaN
        guide[axis] = Float.NaN
        // Leaving a held target: with range 10 and target 130, a value of 141 still returns 130
        // and sets offset to -11, which the caller adds to its start so the sprite goes on from
        // 130.
        if (!wasHeld.isNaN()) {
            left[axis] = wasHeld
            offset[axis] = wasHeld - value
        }
        return wasHeld
    }

    /**
     * Snaps to the snap points only while turning; the range is the angle that the snap range
     * spans at [distance] from the center.
     */
    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, isRotating: Boolean): Float {
        if (!isRotating) {
            held[2] = Float.NaN
            return rotation
        }
        // Example: a range of 10 px at a distance of 100 px spans atan(0.1), about 5.7 degrees.
        val angleRange = Math.toDegrees(atan2(range, distance).toDouble()).toFloat()
        // Brings any angle into 0..360, so -30 becomes 330.
        val normalized = (rotation % 360f + 360f) % 360f
        val point = sortedRotationSnapPoints.filter { abs(it - normalized) < angleRange }.minByOrNull { abs(it - normalized) }
        raw[2] = rotation
        held[2] = point ?: Float.NaN
        // Adds the difference instead of returning the point, so full turns are kept: 365 snapped
        // to point 0 returns 360. Rotation never sets an offset.
        return if (point == null) rotation else rotation + point - normalized
    }

    fun mapXToSnapSystem(x: Float, cropRegion: RectF, spriteRect: RectF) = toSnapSystem(0, x)

    fun mapYToSnapSystem(y: Float, cropRegion: RectF, spriteRect: RectF) = toSnapSystem(1, y)

    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = toSnapSystem(2, rotation)

    /** A held value is shown at its target; the unsnapped one is the last value given. */
    private fun toSnapSystem(axis: Int, value: Float) = if (held[axis].isNaN()) value else raw[axis]

    fun drawSnappingGuides(
        canvas: Canvas,
        spriteVector: TransformedVector,
        spriteWorldBounds: RectF,
        spriteWorldBoundsWithRotation: RectF,
        visibleImageRect: RectF
    ) {
        if (!guide[0].isNaN()) {
            canvas.drawLine(guide[0], visibleImageRect.top, guide[0], visibleImageRect.bottom, guidePaint)
        }
        if (!guide[1].isNaN()) {
            canvas.drawLine(visibleImageRect.left, guide[1], visibleImageRect.right, guide[1], guidePaint)
        }
        if (!held[2].isNaN()) {
            // The snapped angle, drawn through the sprite center across its rotated bounds.
            val radians = Math.toRadians(spriteVector.destinationRotation.toDouble())
            // Half width plus half height of the rotated bounds is at least half their diagonal,
            // so the line crosses them in any direction.
            val length = spriteWorldBoundsWithRotation.width() / 2 + spriteWorldBoundsWithRotation.height() / 2
            val dx = (cos(radians) * length).toFloat()
            val dy = (sin(radians) * length).toFloat()
            val x = spriteVector.destinationPositionX
            val y = spriteVector.destinationPositionY
            canvas.drawLine(x - dx, y - dy, x + dx, y + dy, guidePaint)
        }
    }
}
