/*
 * Drives a text sticker layer through a headless editor session and prints what it observes. A
 * 1200×800 source is shown at half scale, the layer is attached, and the sticker is then edited,
 * dragged, tapped and exported. Editor owns the state handler, the settings and the layer, and
 * sends every GL draw to one render thread, whether it comes from the RENDER event or from draw.
 * The run steps share the same settings, so each step reads the sprite position left by the step
 * before it.
 */
package ly.img.android.pesdk.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent

import java.io.File
import java.util.concurrent.Executors
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.ImageSize
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's one start: an editor's part, run under Robolectric, which is the Android host
 * here; its GLES20 stands in for the GPU, so GL draws leave no picture. Not a test: it prints.
 * Run with `mvn -B test -Dtest=TextStickerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TextStickerExample {

    /** Shows a 1200×800 image as a 600×400 preview, and answers render requests like a GL view. */
    class Editor(text: String) {
        val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
        val font = FontAsset("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
        val settings = TextLayerSettings(TextStickerConfig(text, font))
        val layer: TextGlLayer
        /**
         * One thread runs every glDrawLayer call in submission order, so two draws never overlap.
         */
        private val renderThread = Executors.newSingleThreadExecutor()
        /**
         * The same event object is reused, so an event returned by touch holds only until the next
         * touch call.
         */
        private val touches = TransformedMotionEvent()

        init {
            stateHandler[LoadState::class.java].sourceSize = ImageSize(1200, 800)
            // A scale of 0.5 maps the 1200×800 source onto the 600×400 preview set as the image
            // rect below.
            stateHandler[EditorShowState::class.java].setWorldTransformation(Transformation().apply { setScale(0.5f, 0.5f) })
            // Registering lets onRender receive RENDER events.
            stateHandler.register(this)
            layer = TextGlLayer(stateHandler, settings)
            layer.onAttachedToUI(stateHandler)
            layer.setImageRect(Rect(0, 0, 600, 400))
            // Drains whatever attaching queued on the main looper or the render thread.
            settle()
        }

        @OnEvent("EditorShowState.RENDER")
        fun onRender(showState: EditorShowState) {
            val region = MultiRect().apply { set(0f, 0f, 600f, 400f) }
            // The draw is posted and not awaited, so its result is dropped; settle is what waits
            // for it.
            renderThread.execute { layer.glDrawLayer(Requested(region, showState.obtainWorldTransformation(), true)) }
        }

        /** Calls the layer's GL entry on the render thread. */
        fun draw(region: MultiRect, transformation: Transformation, isPreview: Boolean): Boolean =
            renderThread.submit<Boolean> { layer.glDrawLayer(Requested(region, transformation, isPreview)) }.get()

        /** Runs main-thread work until the render thread and the layer's workers are quiet. */
        fun settle() = repeat(30) {
            // Runs pending main-looper tasks; posting and awaiting an empty task then returns only
            // after every earlier render task has finished.
            shadowOf(Looper.getMainLooper()).idle()
            renderThread.submit {}.get()
            // Thirty rounds of 10 ms give other workers at least 300 ms in total.
            Thread.sleep(10)
        }

        /** Feeds one touch action at a screen point. */
        fun touch(action: Int, x: Float, y: Float): TransformedMotionEvent {
            val time = SystemClock.uptimeMillis()
            touches.update(MotionEvent.obtain(time, time, action, x, y, 0))
            return touches
        }

        /**
         * The sprite position is scaled by the preview size, so a spriteX of 0.5 gives 300 px.
         */
        val screenX get() = settings.spriteX * 600
        val screenY get() = settings.spriteY * 400
    }

    @Test
    fun run() = Editor("Hello sticker\nsecond line").run {
        println("placed at %.3f, %.3f, text size %.4f, width %.4f".format(settings.spriteX, settings.spriteY, settings.stickerTextSize, settings.stickerWidth))

        // Edit mode is set before onDrawUI so the overlay is drawn in that mode.
        settings.isInEditMode = true
        val ui = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
        layer.onDrawUI(Canvas(ui))
        // The path is relative to the working directory, and writing fails if the target folder is
        // missing.
        File("target/edit-ui.png").outputStream().use { ui.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("edit UI written to target/edit-ui.png")

        // Down on the sticker, a move of +60 px and +30 px, then an up back at the start point.
        layer.onMotionEvent(touch(MotionEvent.ACTION_DOWN, screenX, screenY))
        layer.onMotionEvent(touch(MotionEvent.ACTION_MOVE, screenX + 60, screenY + 30))
        layer.onMotionEvent(touch(MotionEvent.ACTION_UP, screenX, screenY))
        println("dragged to %.3f, %.3f".format(settings.spriteX, settings.spriteY))

        // One tap lands on the sticker's position and the other near the preview corner.
        println("tap inside: ${layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, screenX, screenY))}")
        println("tap outside: ${layer.doRespondOnClick(touch(MotionEvent.ACTION_DOWN, 5f, 5f))}")

        // An export covers the whole 1200×800 source with an identity transformation and isPreview
        // false, and get() blocks until the draw returns.
        val complete = draw(MultiRect().apply { set(0f, 0f, 1200f, 800f) }, Transformation(), false)
        println("export complete: $complete")
        // Measures the first line's width directly with the font, apart from the layer.
        println("text width at 50 px: %.1f".format(DrawableFont(font).widthOf("Hello sticker", 50f)))
    }
}
