/*
 * Draws and hit-tests the edit frame of a sticker on a canvas. Callers set the world
 * transformation, center position, rotation and size, and setSize places the five handles in the
 * box's own space. Every draw or touch query maps those handles to the screen through rotation,
 * then translation, then the world transformation. Screen points are recomputed on each call, so
 * the setters may run in any order before drawing.
 */
package ly.img.android.pesdk.ui.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import kotlin.math.hypot
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.utils.TransformedVector

/**
 * The frame drawn round an edited sticker: four corner handles that scale and turn about the
 * center, and one that adjusts only the width. Position, size and rotation are in source units;
 * the world transformation maps them onto the screen.
 */
class AdjustableBoundingBoxUIElement {
    companion object {
        /**
         * Id, and also list index, of the width handle.
         */
        const val ELEMENT_ADJUST = 4
    }

    private val density = Resources.getSystem().displayMetrics.density
    /**
     * 24 dp in pixels; a touch farther than this from every handle hits none.
     */
    private val touchReach = 24 * density
    private val worldTransformation = Transformation()
    private var x = 0f
    private var y = 0f
    private var rotation = 0f

    // Corners in the order of MultiRect.getEdges, then the width handle on the right edge. The
    // width handle is an EdgeUIElement too; callers tell it apart by its id.
    private val elements = List(5) { EdgeUIElement(it) }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeWidth = 2 * density
    }

    fun setWorldTransformation(transformation: Transformation) {
        worldTransformation.set(transformation)
    }

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun setRotation(rotation: Float) {
        this.rotation = rotation
    }

    fun setSize(width: Float, height: Float) {
        elements.forEach {
            // Ids 0 and 1 sit on the left edge and 2 to 4 on the right; y splits corners by even
            // and odd id, and the width handle stays at mid height. With width 100 and height 40,
            // id 1 lands at (-50, 20) and id 4 at (50, 0).
            it.worldX = if (it.id < 2) -width / 2 else width / 2
            it.worldY = if (it.id == ELEMENT_ADJUST) 0f else if (it.id % 2 == 0) -height / 2 else height / 2
        }
    }

    private fun obtainLocalToWorld() = Transformation.obtain().apply {
        // Rotating before translating turns the box about its own center, which is the origin of
        // the handle positions.
        postRotate(rotation)
        postTranslate(x, y)
        postConcat(worldTransformation)
    }

    /** Maps the box's own space onto the screen. */
    fun obtainLocalToWorldTransformedVector(): TransformedVector = TransformedVector.obtain().apply {
        obtainLocalToWorld().also {
            // A 1 by 1 image makes the vector's relative values equal its source values;
            // updateTransformation copies the matrix, so the pooled one can go back at once.
            updateTransformation(it, 1, 1)
            it.recycle()
        }
    }

    private fun obtainScreenPoints(): FloatArray {
        // Interleaved x, y pairs, with handle i at 2i and 2i+1.
        val points = FloatArray(elements.size * 2) { if (it % 2 == 0) elements[it / 2].worldX else elements[it / 2].worldY }
        obtainLocalToWorld().also {
            it.mapPoints(points)
            it.recycle()
        }
        return points
    }

    /** The handle within touch reach of the screen position, or null. */
    fun getTouchedElement(screenPos: FloatArray): EdgeUIElement? {
        val points = obtainScreenPoints()
        // Distances are indexed by id, which equals the list index because the list was built with
        // List(5).
        val distances = elements.map { hypot(points[it.id * 2] - screenPos[0], points[it.id * 2 + 1] - screenPos[1]) }
        // Of the handles within reach the nearest wins; on a tie, the first in id order.
        return elements.filter { distances[it.id] < touchReach }.minByOrNull { distances[it.id] }
    }

    fun draw(canvas: Canvas) {
        val points = obtainScreenPoints()
        val frame = Path().apply {
            // Handle ids go 0, 2, 3, 1 around the frame, because ids 1 and 2 are swapped against
            // perimeter order; this sequence draws the outline without crossing.
            moveTo(points[0], points[1])
            lineTo(points[4], points[5])
            lineTo(points[6], points[7])
            lineTo(points[2], points[3])
            close()
        }
        paint.style = Paint.Style.STROKE
        canvas.drawPath(frame, paint)
        paint.style = Paint.Style.FILL
        for (i in elements.indices) {
            canvas.drawCircle(points[i * 2], points[i * 2 + 1], 6 * density, paint)
        }
    }
}
