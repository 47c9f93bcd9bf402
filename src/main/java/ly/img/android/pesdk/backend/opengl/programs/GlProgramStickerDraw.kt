/*
 * Builds and drives the GL program that draws a sticker. setProgramConfig compiles and links it
 * for a 2D or external texture, and use makes it current. The setters fill its uniforms, which GL
 * applies to the current program, so they come after use. The vertex shader passes texture
 * coordinates through and turns clip space into a 0..1 layer position; the fragment shader colours
 * the sample and blends towards the outside colour past the crop range.
 */
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import android.opengl.GLES11Ext
import android.opengl.GLES20
import ly.img.android.opengl.textures.GlCanvasTexture

/**
 * Draws the sticker texture through an Android colour matrix, and paints what lies outside the
 * crop range in the outside colour.
 */
class GlProgramStickerDraw {
    private var program = 0
    private var isExternal: Boolean? = null

    fun setProgramConfig(isExternalTexture: Boolean) {
        // Relinks only when the texture kind changes; the first call always builds, since null
        // matches neither kind.
        if (isExternal == isExternalTexture) return
        isExternal = isExternalTexture
        if (program != 0) GLES20.glDeleteProgram(program)
        // The prefix goes before the shader text because the fragment shader is written against
        // SAMPLER, and an extension directive must come before other code.
        val sampler = if (isExternalTexture) "#extension GL_OES_EGL_image_external : require\n#define SAMPLER samplerExternalOES\n" else "#define SAMPLER sampler2D\n"
        program = GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
            GLES20.glAttachShader(it, compile(GLES20.GL_FRAGMENT_SHADER, sampler + FRAGMENT_SHADER))
            GLES20.glLinkProgram(it)
        }
    }

    private fun compile(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    /** Makes the program current and returns its handle, for the vertex attributes. */
    fun use(): Int {
        GLES20.glUseProgram(program)
        return program
    }

    /**
     * Looked up by name on every set; an unused uniform gives -1, which glUniform ignores.
     */
    private fun uniform(name: String) = GLES20.glGetUniformLocation(program, name)

    fun setUniformImage(texture: GlCanvasTexture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(if (texture.isExternalTexture) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, texture.textureHandle)
        // The sampler reads texture unit 0, where the texture was just bound.
        GLES20.glUniform1i(uniform("u_image"), 0)
    }

    /**
     * Android's 4×5 matrix is row-major with offsets on a 0..255 scale; GL wants a column-major
     * 4×4 matrix and offsets on 0..1. No matrix is the identity.
     */
    fun setAndroidColorMatrix(colorMatrix: ColorMatrix?) {
        val values = (colorMatrix ?: ColorMatrix()).array
        // Entry it is row it % 4, column it / 4: it = 1 takes values[5], how much red feeds green.
        val matrix = FloatArray(16) { values[(it % 4) * 5 + it / 4] }
        GLES20.glUniformMatrix4fv(uniform("u_colorMatrix"), 1, false, matrix, 0)
        // The fifth column of each row, scaled: an offset of 255 becomes 1.0.
        GLES20.glUniform4f(uniform("u_colorOffset"), values[4] / 255f, values[9] / 255f, values[14] / 255f, values[19] / 255f)
    }

    fun setUniformOutsideLineColor(rgba: FloatArray) {
        GLES20.glUniform4fv(uniform("u_outsideLineColor"), 1, rgba, 0)
    }

    /** Layer width / height, so the outside edge is as soft across as down. */
    fun setUniformOutsideLineAspect(aspect: Float) {
        GLES20.glUniform1f(uniform("u_outsideLineAspect"), aspect)
    }

    /** The crop range as center and size, relative to the layer. */
    fun setUniformOutsideRangeRect(centerX: Float, centerY: Float, width: Float, height: Float) {
        GLES20.glUniform4f(uniform("u_outsideRangeRect"), centerX, centerY, width, height)
    }

    private companion object {
        /**
         * A vertex at clip -1,1 gets layer position 0,0, the top-left; one at 1,-1 gets 1,1.
         */
        const val VERTEX_SHADER = """
            attribute vec4 a_position;
            attribute vec2 a_texCoord;
            varying vec2 v_texCoord;
            varying vec2 v_layerPos;
            void main() {
                gl_Position = a_position;
                v_texCoord = a_texCoord;
                // Clip space to 0..1 across the layer, top down like the range rect.
                v_layerPos = vec2(a_position.x + 1.0, 1.0 - a_position.y) * 0.5;
            }
        """
        /**
         * outside is how far past the range rect a fragment lies on each axis, in units of the
         * layer height, and is positive only outside the rect. smoothstep turns it into a blend
         * over 0.002 of that height. The outside colour is scaled by alpha to stay premultiplied.
         */
        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform SAMPLER u_image;
            uniform mat4 u_colorMatrix;
            uniform vec4 u_colorOffset;
            uniform vec4 u_outsideLineColor;
            uniform float u_outsideLineAspect;
            uniform vec4 u_outsideRangeRect;
            varying vec2 v_texCoord;
            varying vec2 v_layerPos;
            void main() {
                vec4 color = texture2D(u_image, v_texCoord);
                // The colour matrix works on unpremultiplied colours.
                if (color.a > 0.0) color.rgb /= color.a;
                color = clamp(u_colorMatrix * color + u_colorOffset, 0.0, 1.0);
                color.rgb *= color.a;
                vec2 outside = (abs(v_layerPos - u_outsideRangeRect.xy) - u_outsideRangeRect.zw * 0.5) * vec2(u_outsideLineAspect, 1.0);
                float edge = smoothstep(0.0, 0.002, max(outside.x, outside.y));
                gl_FragColor = mix(color, u_outsideLineColor * color.a, edge);
            }
        """
    }
}
