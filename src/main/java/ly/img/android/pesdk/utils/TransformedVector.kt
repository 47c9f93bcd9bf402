/*
 * Holds a sprite's pose in source units and presents it in destination units through a
 * Transformation. updateTransformation must come first: it caches the inverse, a uniform scale
 * factor and the rotation angle, and every destination getter or setter uses those cached values.
 * Relative values divide positions by each image axis and sizes by the image's shorter side.
 * Instances come from a pool and go back to it.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import kotlin.math.atan2
import kotlin.math.min
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * One sprite pose in source (image) and destination units at once. The source values are stored;
 * the destination ones are derived through the transformation, and setting them maps back.
 */
class TransformedVector : Recyclable {
    private val transformation = Transformation()
    private val inverse = Transformation()
    /**
     * Found by mapping a radius of 1, so a uniform scale of 2 gives 2.
     */
    private var scale = 1f
    private var angle = 0f
    /**
     * Starts at 1 so relative values equal absolute ones until an image size is set.
     */
    private var imageWidth = 1
    private var imageHeight = 1

    var sourcePositionX = 0f
    var sourcePositionY = 0f
    var sourceWidth = 0f
    var sourceHeight = 0f
    var sourceRotation = 0f
    var sourceRadius = 0f

    private val shortSide: Float
        get() = min(imageWidth, imageHeight).toFloat()

    fun updateTransformation(transformation: Transformation?, imageWidth: Int, imageHeight: Int) {
        // Matrix.set with null resets to identity, which the pool reset relies on.
        this.transformation.set(transformation)
        this.transformation.invert(inverse)
        scale = this.transformation.mapRadius(1f)
        val values = FloatArray(9).also { this.transformation.getValues(it) }
        // The angle of the mapped x axis: scale 2 followed by a 90° turn has MSCALE_X 0 and
        // MSKEW_Y 2, so 90°.
        angle = Math.toDegrees(atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]).toDouble()).toFloat()
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
    }

    private fun map(matrix: Matrix, x: Float, y: Float) = floatArrayOf(x, y).also { matrix.mapPoints(it) }

    val destinationPositionX: Float
        get() = map(transformation, sourcePositionX, sourcePositionY)[0]
    val destinationPositionY: Float
        get() = map(transformation, sourcePositionX, sourcePositionY)[1]
    var destinationWidth: Float
        get() = sourceWidth * scale
        set(value) {
            // With scale 2, a destination width of 600 stores 300.
            sourceWidth = value / scale
        }
    var destinationHeight: Float
        get() = sourceHeight * scale
        set(value) {
            sourceHeight = value / scale
        }
    var destinationRadius: Float
        get() = sourceRadius * scale
        set(value) {
            sourceRadius = value / scale
        }
    // Read-only as a property: setDestinationRotation is the setter.
    val destinationRotation: Float
        get() = sourceRotation + angle

    val relativeSourcePositionX: Float
        get() = sourcePositionX / imageWidth
    val relativeSourcePositionY: Float
        get() = sourcePositionY / imageHeight
    val relativeSourceWidthShortSide: Float
        get() = sourceWidth / shortSide
    val relativeSourceHeightShortSide: Float
        get() = sourceHeight / shortSide
    var relativeSourceRadiusShortSide: Float
        get() = sourceRadius / shortSide
        set(value) {
            sourceRadius = value * shortSide
        }

    fun setRelativeSource(x: Float, y: Float, width: Float, height: Float, rotation: Float) {
        // With a 1000 by 500 image, shortSide is 500: (0.1, 0.2) lands at (100, 100) and a width
        // of 0.3 at 150.
        setSource(x * imageWidth, y * imageHeight)
        sourceWidth = width * shortSide
        sourceHeight = height * shortSide
        sourceRotation = rotation
    }

    fun setSource(x: Float, y: Float) {
        sourcePositionX = x
        sourcePositionY = y
    }

    fun setDestinationPosition(x: Float, y: Float) {
        map(inverse, x, y).also { setSource(it[0], it[1]) }
    }

    fun setDestinationPositionOffset(dx: Float, dy: Float) {
        setDestinationPosition(destinationPositionX + dx, destinationPositionY + dy)
    }

    fun setDestinationRotation(rotation: Float) {
        sourceRotation = rotation - angle
    }

    fun setDestination(
        x: Float,
        y: Float,
        width: Float = destinationWidth,
        height: Float = destinationHeight,
        destinationRotation: Float = this.destinationRotation
    ) {
        // Default arguments are read before the body runs, so any omitted value keeps the current
        // destination size or rotation.
        setDestinationPosition(x, y)
        destinationWidth = width
        destinationHeight = height
        setDestinationRotation(destinationRotation)
    }

    override fun recycle() = release(this)

    companion object : RecyclerPool<TransformedVector>(::TransformedVector, {
        // Resets to identity and a 1 by 1 image, then zeros the pose; setRelativeSource leaves the
        // radius alone, so it is cleared separately.
        it.updateTransformation(null, 1, 1)
        it.setRelativeSource(0f, 0f, 0f, 0f, 0f)
        it.sourceRadius = 0f
    })
}
