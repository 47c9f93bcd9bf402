/*
 * Keeps a bitmap that callers draw into through a canvas and turns it into a GL texture. setSize
 * makes the bitmap, and lockCanvas and unlock bracket each drawing and mark it changed.
 * updateTexture, called with a current GL context, creates the texture once and uploads the bitmap
 * whenever it changed. One reentrant lock guards the bitmap and the changed flag, so an upload
 * never reads a half-drawn picture.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLUtils
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A texture drawn through a canvas: the picture lives in a bitmap, which [updateTexture] uploads
 * on the GL thread once it changed.
 */
class GlCanvasTexture {
    val isExternalTexture = false

    var textureHandle = 0
        private set

    /** The picture; null while the texture has no size. */
    var bitmap: Bitmap? = null
        private set

    private var isChanged = false
    private val lock = ReentrantLock()

    fun setSize(width: Int, height: Int) = lock.withLock {
        val current = bitmap
        // The bitmap is replaced only when the size differs; a width or height of 0 or less drops
        // it.
        if (current == null || current.width != width || current.height != height) {
            bitmap = if (width > 0 && height > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) else null
        }
    }

    /** The canvas stays locked against other drawers and the upload until [unlock]. */
    fun lockCanvas(): Canvas? {
        lock.lock()
        // With no bitmap the lock is released here, so the caller calls unlock only after getting
        // a non-null canvas.
        val current = bitmap ?: return null.also { lock.unlock() }
        return Canvas(current)
    }

    fun unlock() {
        isChanged = true
        lock.unlock()
    }

    /** Uploads a changed bitmap; false without one. */
    fun updateTexture(): Boolean = lock.withLock {
        val current = bitmap ?: return false
        if (textureHandle == 0) {
            textureHandle = IntArray(1).also { GLES20.glGenTextures(1, it, 0) }[0]
            // A new texture starts empty, so it is filled even if nothing was drawn since the last
            // upload.
            isChanged = true
        }
        if (isChanged) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, current, 0)
            isChanged = false
        }
        true
    }
}
