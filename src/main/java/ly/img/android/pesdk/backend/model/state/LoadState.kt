/*
 * Holds the source image size, 0 by 0 at first; isZero is true when either side is 0.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class LoadState(stateHandler: StateHandler) {
    @Volatile
    var sourceSize = ImageSize(0, 0)
}

data class ImageSize(val width: Int, val height: Int) {
    val isZero: Boolean
        get() = width == 0 || height == 0
}
