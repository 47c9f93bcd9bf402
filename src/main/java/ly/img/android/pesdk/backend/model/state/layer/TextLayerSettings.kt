/*
 * Holds one text sticker's state and tells registered listeners of each change by event name. The
 * delegated properties fire their event on every assignment, even with an unchanged value.
 * setPosition writes position, rotation, size and width together and fires a single POSITION
 * event.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.ColorMatrix
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.properties.Delegates
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface

/**
 * The state of one text sticker. Position is relative to the image size, sizes to its shorter
 * side; each change tells the callbacks its event.
 */
class TextLayerSettings(stickerConfig: TextStickerConfig) {
    /**
     * Copy-on-write, so a callback may add or remove callbacks while notify iterates.
     */
    private val callbacks = CopyOnWriteArrayList<EventListenerInterface>()

    var stickerConfig by notifying(stickerConfig, "TextLayerSettings.CONFIG")

    private var boxWidth = -1f

    /** Negative until the box is fitted to the text. */
    var stickerWidth: Float
        get() = boxWidth
        set(value) {
            boxWidth = value
            notify("TextLayerSettings.BOUNDING_BOX")
        }

    var isInEditMode by notifying(false, "TextLayerSettings.EDIT_MODE")

    var colorMatrix by notifying<ColorMatrix?>(null, "TextLayerSettings.SpriteLayer.COLOR_FILTER")

    /**
     * 0.5 is the image center.
     */
    var spriteX = 0.5f
        private set
    var spriteY = 0.5f
        private set
    var stickerRotation = 0f
        private set
    /**
     * 0.05 of the shorter image side by default.
     */
    var stickerTextSize = 0.05f
        private set
    var isHorizontalFlipped = false
        private set
    private var hasPosition = false

    fun hasInitialPosition() = hasPosition

    fun setPosition(x: Float, y: Float, rotation: Float, textSize: Float, width: Float) {
        spriteX = x
        spriteY = y
        stickerRotation = rotation
        stickerTextSize = textSize
        // Set without its own event: a move that keeps the width needs no new layout.
        boxWidth = width
        // hasInitialPosition turns true only here.
        hasPosition = true
        notify("TextLayerSettings.SpriteLayer.POSITION")
    }

    fun flipHorizontal() {
        // Toggles and reports through the POSITION event, like a move.
        isHorizontalFlipped = !isHorizontalFlipped
        notify("TextLayerSettings.SpriteLayer.POSITION")
    }

    fun addCallback(callback: EventListenerInterface) {
        // Adding the same callback twice keeps one entry.
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: EventListenerInterface) {
        callbacks.remove(callback)
    }

    private fun notify(event: String) = callbacks.forEach { it.onStateChangeEvent(event) }

    private fun <T> notifying(initial: T, event: String) = Delegates.observable(initial) { _, _, _ -> notify(event) }
}
