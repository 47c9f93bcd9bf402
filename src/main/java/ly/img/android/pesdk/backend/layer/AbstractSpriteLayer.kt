/*
 * Base for layers that show one sprite described by text-layer settings; the sprite can be moved
 * only while those settings are in edit mode.
 */
package ly.img.android.pesdk.backend.layer

import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A layer that shows one sprite, movable while its settings are in edit mode.
 */
abstract class AbstractSpriteLayer(
    stateHandler: StateHandler,
    private val spriteSettings: TextLayerSettings
) : GlLayerBase(stateHandler) {

    fun isMovable() = spriteSettings.isInEditMode
}
