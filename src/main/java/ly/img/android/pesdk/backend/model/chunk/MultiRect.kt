/*
 * A pooled RectF with settable width and height and helpers to grow, scale and list its corners;
 * recycle returns it to the pool, empty on the next obtain.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect : RectF(), Recyclable {

    var width: Float
        get() = right - left
        set(value) {
            // Keeps left and moves right; the height setter likewise keeps top.
            right = left + value
        }

    var height: Float
        get() = bottom - top
        set(value) {
            bottom = top + value
        }

    fun addMargin(margin: Float) {
        set(left - margin, top - margin, right + margin, bottom + margin)
    }

    fun scaleSize(scale: Float) {
        val centerX = centerX()
        val centerY = centerY()
        // Scales about the center: 0,0,10,20 scaled by 2 becomes -5,-10,15,30.
        val halfWidth = width * scale / 2
        val halfHeight = height * scale / 2
        set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
    }

    /**
     * Writes the corners as left,top, left,bottom, right,top, right,bottom.
     */
    fun getEdges(edges: FloatArray): FloatArray {
        edges[0] = left; edges[1] = top
        edges[2] = left; edges[3] = bottom
        edges[4] = right; edges[5] = top
        edges[6] = right; edges[7] = bottom
        return edges
    }

    override fun recycle() = release(this)

    companion object : RecyclerPool<MultiRect>(::MultiRect, { it.setEmpty() })
}
