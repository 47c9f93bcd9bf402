/*
 * Drives TextGlLayer through the editor of the example, with a 600 by 400 preview at half the size
 * of a 1200 by 800 image. The tests check placement, the cached text bitmap, export drawing, touch
 * gestures, the hit margin, edit-mode UI, reaction to settings changes, emoji handling, rebinding
 * and DrawableFont measuring. Cached bitmaps are read through reflection, and drawn output is
 * judged by the bounds of its non-transparent pixels. Cache updates that land later are waited for
 * by polling or by settle.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.style.ScaleXSpan
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.example.TextStickerExample.Editor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the layer does, driven as the editor of the example drives it. */
@RunWith(RobolectricTestRunner::class)
class TextGlLayerTest {

    private val Editor.texture: GlCanvasTexture
        get() = TextGlLayer::class.java.getDeclaredField("glTexture\$delegate").let {
            it.isAccessible = true
            (it.get(layer) as GlLayerBase.SetupInit<*>).value as GlCanvasTexture
        }

    /** The bounds of the non-transparent pixels, or null. */
    private fun Bitmap.ink(): Rect? {
        // Row-major pixels; an alpha byte above 0 counts as ink.
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        val inked = pixels.indices.filter { pixels[it] ushr 24 != 0 }
        if (inked.isEmpty()) return null
        // Indices ascend by row, so the first and last give top and bottom, while columns need min
        // and max. Width 10 with ink at 23 and 47 gives Rect(3, 2, 8, 5).
        return Rect(inked.minOf { it % width }, inked.first() / width, inked.maxOf { it % width } + 1, inked.last() / width + 1)
    }

    /**
     * Same size as the preview, so UI pixels line up with screen coordinates.
     */
    private fun Editor.drawUi() = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).also { layer.onDrawUI(Canvas(it)) }

    private fun Editor.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // A single move event carries the whole drag.
        layer.onMotionEvent(touch(ACTION_DOWN, fromX, fromY))
        layer.onMotionEvent(touch(ACTION_MOVE, toX, toY))
        layer.onMotionEvent(touch(ACTION_UP, toX, toY))
    }

    @Test
    fun placesNewStickerCentredAndFitted() = Editor("Hello").run {
        assertEquals(0.5f, settings.spriteX, 1e-4f)
        assertEquals(0.5f, settings.spriteY, 1e-4f)
        // 5% of the 400 px preview's shorter side is 20 px on screen, 40 px of the 800 px side.
        assertEquals(0.05f, settings.stickerTextSize, 1e-4f)
        // Measured at 40 px, in units of the 800 px side.
        assertEquals(DrawableFont(font).widthOf("Hello", 40f), settings.stickerWidth * 800, 1f)

        // With the image flipped before a second sticker is made, that sticker must come out
        // flipped too.
        stateHandler[TransformSettings::class.java].isHorizontalFlipped = true
        val flipped = TextLayerSettings(TextStickerConfig("Hi", font))
        // A fresh layer on the same state handler, attached and given the preview rect, places the
        // new settings.
        TextGlLayer(stateHandler, flipped).apply { onAttachedToUI(stateHandler) }.setImageRect(Rect(0, 0, 600, 400))
        assertTrue(flipped.isHorizontalFlipped)
        // Mirrored like the image, not turned upside down.
        assertEquals(0f, flipped.stickerRotation, 1e-4f)
    }

    @Test
    fun previewDrawsTextIntoClampedCache() = Editor("Hello").run {
        val cache = texture.bitmap!!
        // One line is under 128 px high, so the cache height is clamped up.
        assertEquals(128, cache.height)
        assertTrue(cache.ink()!!.width() > cache.width / 2)

        // A request 100 px wider at the same height leaves the width unchanged after a fixed wait;
        // a 5000 px request ends at 2048 px, polled because the new bitmap shows up later.
        val width = cache.width
        layer.loadBitmapCache(width + 100, 128)
        Thread.sleep(300)
        assertEquals(width, texture.bitmap!!.width)
        layer.loadBitmapCache(5000, 40)
        waitFor { texture.bitmap!!.width == 2048 }
    }

    private fun waitFor(condition: () -> Boolean) {
        // Fails once 5 seconds pass without the condition holding.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun exportDrawsTextAtStickerPlace() = Editor("Hello").run {
        // Export at 1200 by 800 with identity: the text sits centered and spans stickerWidth of
        // the 800 px side.
        assertTrue(draw(MultiRect().apply { set(0f, 0f, 1200f, 800f) }, Transformation(), false))
        val ink = texture.bitmap!!.ink()!!
        assertEquals(600f, ink.exactCenterX(), 15f)
        assertEquals(400f, ink.exactCenterY(), 15f)
        assertEquals(settings.stickerWidth * 800, ink.width().toFloat(), 10f)
    }

    @Test
    fun touchMovesSnapsClampsAndTurns() = Editor("Hello").run {
        settings.isInEditMode = true
        // A 3 px move stays held at the center guide; then 60 screen px are 120 image px, 0.1 of
        // 1200; a drag far right stops at the image edge, 1.
        drag(300f, 200f, 303f, 202f)
        assertEquals("held at the centre guide", 0.5f, settings.spriteX, 1e-4f)
        drag(300f, 200f, 360f, 200f)
        assertEquals(0.6f, settings.spriteX, 1e-3f)
        drag(360f, 200f, 2000f, 200f)
        assertEquals("inside the visible region", 1f, settings.spriteX, 1e-3f)

        // Back from the edge at 600 to the center.
        drag(600f, 200f, 300f, 200f)
        val corner = layer.obtainSpriteScreenBounds(false)
        val textSize = settings.stickerTextSize
        // The bottom right handle turned by 88° about the centre and pulled to twice its distance.
        val dx = corner.right - 300f
        val dy = corner.bottom - 200f
        val turned = Math.toRadians(88.0)
        drag(corner.right, corner.bottom, 300f + 2 * (dx * cos(turned) - dy * sin(turned)), 200f + 2 * (dx * sin(turned) + dy * cos(turned)))
        // Corner handles turn and scale about the center, so the position stays at 0.5 while the
        // rotation snaps from 88 to 90 and the text size doubles.
        assertEquals("snapped to 90°", 90f, settings.stickerRotation, 1e-3f)
        assertEquals(2 * textSize, settings.stickerTextSize, 1e-4f)
        assertEquals(0.5f, settings.spriteX, 1e-4f)
    }

    /**
     * Float versions keep the coordinate arithmetic in Float.
     */
    private fun cos(radians: Double) = kotlin.math.cos(radians).toFloat()
    private fun sin(radians: Double) = kotlin.math.sin(radians).toFloat()

    @Test
    fun adjustHandleChangesOnlyWidth() = Editor("Hello sticker").run {
        settings.isInEditMode = true
        val box = layer.obtainSpriteScreenBounds(false)
        val width = settings.stickerWidth
        val textSize = settings.stickerTextSize
        // The width handle sits at the middle of the right edge, at the center's height of 200.
        drag(box.right, 200f, box.right + 40f, 200f)
        // Both sides grow: 80 screen px are 160 source px of the 800 px side.
        assertEquals(width + 0.2f, settings.stickerWidth, 1e-3f)
        assertEquals(textSize, settings.stickerTextSize, 0f)
        // Dragging past the left side shrinks the width, but it stays between one line height of
        // the 40 px text and the starting width.
        drag(box.right + 40f, 200f, 0f, 200f)
        val lineHeight = DrawableFont(font).paint.also { it.textSize = 40f }.fontSpacing
        assertTrue(settings.stickerWidth * 800 in lineHeight..width * 800)
    }

    @Test
    fun hitTestCoversStickerWithMargin() = Editor("Hello").run {
        val box = layer.obtainSpriteScreenBounds(false)
        assertTrue(layer.doRespondOnClick(touch(ACTION_DOWN, 300f, 200f)))
        // 10 dp of margin on the source rect are 5 px on the half-size preview.
        assertTrue(layer.doRespondOnClick(touch(ACTION_DOWN, box.right + 4, 200f)))
        // 6 px out lies beyond the 5 px margin.
        assertFalse(layer.doRespondOnClick(touch(ACTION_DOWN, box.right + 6, 200f)))
    }

    @Test
    fun editUiShowsFrameAndHeldGuides() = Editor("Hello").run {
        // Out of edit mode the UI draws nothing.
        assertEquals(null, drawUi().ink())
        settings.isInEditMode = true
        // In edit mode the frame is centered on the sprite.
        assertEquals(layer.obtainSpriteScreenBounds(false).centerX(), drawUi().ink()!!.exactCenterX(), 2f)
        layer.onMotionEvent(touch(ACTION_DOWN, 300f, 200f))
        // A 2 px sideways move keeps the sprite held on the vertical center guide, which must
        // reach the top and bottom rows.
        layer.onMotionEvent(touch(ACTION_MOVE, 302f, 260f))
        val ui = drawUi()
        assertTrue("the centre guide spans the image", ui.getPixel(300, 2) != 0 && ui.getPixel(300, 397) != 0)
    }

    @Test
    fun followsConfigAndImageFlip() = Editor("Hi").run {
        val width = settings.stickerWidth
        val cache = texture.bitmap!!.ink()!!.width()
        settings.stickerConfig = TextStickerConfig("Hi there, world", font)
        // After settle, a much longer text must more than double both the sticker width and the
        // inked cache width.
        settle()
        assertTrue(settings.stickerWidth > 2 * width)
        assertTrue(texture.bitmap!!.ink()!!.width() > 2 * cache)

        // The image flip carries over to an existing sticker's settings.
        stateHandler[TransformSettings::class.java].isHorizontalFlipped = true
        assertTrue(settings.isHorizontalFlipped)
    }

    @Suppress("DEPRECATION")
    @Test
    fun emojiDrawnOnlyWhenAllowed() {
        // An emoji-only text draws no ink by default; the static flag turns it on and is reset in
        // finally, so other tests see the default.
        assertEquals(null, Editor("\uD83D\uDE00").texture.bitmap!!.ink())
        TextGlLayer.ALLOW_SYSTEM_EMOJI = true
        try {
            assertTrue(Editor("\uD83D\uDE00").texture.bitmap!!.ink() != null)
        } finally {
            TextGlLayer.ALLOW_SYSTEM_EMOJI = false
        }
    }

    @Test
    fun reboundMakesAndDrawsTextureAnew() = Editor("Hello").run {
        val before = texture
        // onRebound must make a new texture object and draw the text into it again.
        layer.onRebound()
        settle()
        assertNotSame(before, texture)
        assertTrue(texture.bitmap!!.ink() != null)
    }

    @Test
    fun drawableFontMeasuresText() = Editor("").run {
        val drawableFont = DrawableFont(font)
        // At 100 px the ascent is negative, lying above the baseline; a capital H is 60 to 80 px
        // tall; line spacing 2 doubles one line's height; centered alignment puts the bounds
        // around x 0; letter spacing puts one separator between each pair of letters, each
        // separator carrying a ScaleXSpan.
        assertTrue(drawableFont.fontMetrics(100f).ascent < 0)
        assertTrue(drawableFont.widthOf("ab", 100f) > drawableFont.widthOf("a", 100f))
        assertTrue(drawableFont.approximatelyBoundsOf("H", 100f).height() in 60..80)
        val single = drawableFont.boundsOf("Hg", 100f).height
        assertEquals(2 * single, drawableFont.boundsOf("Hg", 100f, lineSpacing = 2f).height, 1e-3f)
        val centred = drawableFont.boundsOf("Hg", 100f, alignment = Paint.Align.CENTER)
        assertEquals(0f, centred.centerX(), 2f)
        val spaced = DrawableFont.letterSpaceSpanable("abc", 2f)
        assertEquals("a\u00A0b\u00A0c", spaced.toString())
        assertEquals(2, spaced.getSpans(0, spaced.length, ScaleXSpan::class.java).size)
    }
}
