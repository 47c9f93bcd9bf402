/*
 * Holds the world transformation from image to screen and works out which part of the image it
 * shows; every read hands out a pooled copy that the caller must recycle.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class EditorShowState(private val stateHandler: StateHandler) {
    /** Maps the image onto the screen. */
    private val worldTransformation = Transformation()

    fun setWorldTransformation(transformation: Transformation) {
        synchronized(worldTransformation) { worldTransformation.set(transformation) }
        // Dispatched after the lock is released, so listeners can read the new value.
        stateHandler.dispatch("EditorShowState.TRANSFORMATION", this)
    }

    fun obtainWorldTransformation(): Transformation = synchronized(worldTransformation) {
        Transformation.obtain().apply { set(worldTransformation) }
    }

    fun getVisibleImageRegion(transformation: Transformation, rect: MultiRect): MultiRect {
        stateHandler[TransformSettings::class.java].obtainFitRect(transformation).also {
            rect.set(it)
            // The fit rect is copied into rect and returned to its pool at once.
            it.recycle()
        }
        return rect
    }

    fun obtainVisibleImageRegion(): MultiRect {
        return obtainWorldTransformation().let {
            getVisibleImageRegion(it, MultiRect.obtain()).also { _ -> it.recycle() }
        }
    }
}
