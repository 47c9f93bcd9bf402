/*
 * Keeps one quad's corners in three direct float buffers, as clip-space positions, fixed texture
 * coordinates and positions within the background, and feeds them to the sticker program as vertex
 * attributes. setShape and setBackgroundTexture convert a rect, optionally moved by a
 * transformation, into those spaces. Then enable, draw and disable run in that order on the GL
 * thread: enable makes the program current and binds the buffers that draw reads.
 */
package ly.img.android.opengl.canvas

import android.graphics.RectF
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw

/**
 * A quad drawn as a triangle strip, with its corners in the order left,top, left,bottom, right,top, right,bottom.
 */
class GlLayerRect {
    private val shape = buffer()
    /**
     * Same corner order as the shape, so left,top samples 0,0 and right,bottom samples 1,1.
     */
    private val textureCords = buffer().apply { put(floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)).position(0) }
    private val backgroundCords = buffer()
    private var attributes = IntArray(0)

    /**
     * 8 floats of 4 bytes, one x,y pair per corner; direct and in native order because GL reads
     * client-side vertex arrays from native memory.
     */
    private fun buffer(): FloatBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    private fun corners(rect: RectF, transformation: Transformation?): FloatArray {
        val points = floatArrayOf(rect.left, rect.top, rect.left, rect.bottom, rect.right, rect.top, rect.right, rect.bottom)
        transformation?.mapPoints(points)
        return points
    }

    /** The corners through [transformation], in the clip space of [layerRect]. */
    fun setShape(rect: RectF, transformation: Transformation?, layerRect: RectF) {
        val points = corners(rect, transformation)
        for (i in 0 until 4) {
            // Example: with layerRect 0,0,200,100 the point 50,25 gives x = 50/200*2-1 = -0.5 and
            // y = 1-25/100*2 = 0.5; y is flipped because clip space points up.
            points[i * 2] = (points[i * 2] - layerRect.left) / layerRect.width() * 2f - 1f
            points[i * 2 + 1] = 1f - (points[i * 2 + 1] - layerRect.top) / layerRect.height() * 2f
        }
        // Rewound so glVertexAttribPointer reads from the first corner.
        shape.put(points).position(0)
    }

    /** Where the corners fall in the background, which covers [cropRect], for programs that read it. */
    fun setBackgroundTexture(rect: RectF, transformation: Transformation?, cropRect: RectF) {
        val points = corners(rect, transformation)
        for (i in 0 until 4) {
            // Stays in 0..1 with y pointing down, relative to the crop rect, so 0,0 is its
            // top-left.
            points[i * 2] = (points[i * 2] - cropRect.left) / cropRect.width()
            points[i * 2 + 1] = (points[i * 2 + 1] - cropRect.top) / cropRect.height()
        }
        backgroundCords.put(points).position(0)
    }

    fun enable(program: GlProgramStickerDraw) {
        val handle = program.use()
        attributes = intArrayOf(
            bind(handle, "a_position", shape),
            bind(handle, "a_texCoord", textureCords),
            bind(handle, "a_backgroundTexCoord", backgroundCords)
        )
    }

    private fun bind(program: Int, name: String, buffer: FloatBuffer): Int {
        val location = GLES20.glGetAttribLocation(program, name)
        // glGetAttribLocation gives -1 for an attribute the program does not use; it is left
        // unbound and disable skips it.
        if (location >= 0) {
            GLES20.glEnableVertexAttribArray(location)
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
        }
        return location
    }

    fun draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    fun disable() {
        attributes.filter { it >= 0 }.forEach { GLES20.glDisableVertexAttribArray(it) }
    }
}
