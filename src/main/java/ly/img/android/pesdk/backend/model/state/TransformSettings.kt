/*
 * Keeps transform settings that dispatch an event on every change, and maps the loaded image rect
 * through a transformation.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class TransformSettings(private val stateHandler: StateHandler) {

    var isHorizontalFlipped = false
        set(value) {
            field = value
            // Dispatched on every assignment, even when the value is unchanged.
            stateHandler.dispatch("TransformSettings.HORIZONTAL_FLIP", this)
        }

    /**
     * The image rect mapped by [transformation].
     */
    fun obtainFitRect(transformation: Transformation): MultiRect {
        val size = stateHandler[LoadState::class.java].sourceSize
        return MultiRect.obtain().apply {
            set(0f, 0f, size.width.toFloat(), size.height.toFloat())
            // mapRect keeps the bounding box of the mapped corners; the caller recycles the
            // result.
            transformation.mapRect(this)
        }
    }
}
