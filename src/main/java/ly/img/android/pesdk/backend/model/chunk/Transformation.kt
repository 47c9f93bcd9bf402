/*
 * A pooled android Matrix, reset to identity on obtain, that can map four corner points onto four
 * others; setPolyToPoly returns false when no such mapping exists.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix(), Recyclable {

    /**
     * Maps the four source corners onto the four destination ones.
     */
    fun setToCordsMapping(source: FloatArray, destination: FloatArray): Boolean {
        return setPolyToPoly(source, 0, destination, 0, 4)
    }

    override fun recycle() = release(this)

    companion object : RecyclerPool<Transformation>(::Transformation, { it.reset() })
}
