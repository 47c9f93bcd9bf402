/*
 * Holds a handle's id and its offset from the box center.
 */
package ly.img.android.pesdk.ui.layer

/**
 * A handle of [AdjustableBoundingBoxUIElement], placed in the box's own space (its center at 0,0).
 */
class EdgeUIElement(val id: Int) {
    var worldX = 0f
    var worldY = 0f
}
