/*
 * Robolectric unit tests that pin the numbers other code relies on: two-way mapping in
 * TransformedVector, snapping hold and release, text wrapping and fitting, the single waiting run
 * of ReplaceThreadRunnable, and the transform difference of touch streams. Each test states a
 * worked case, so a change to one of these rules shows up as a broken number.
 */
package ly.img.android.pesdk

import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the layer rests on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun transformedVectorMapsBothWays() {
        val vector = TransformedVector().apply {
            // Scale 2, then a 90° turn, then 100 px to the right; the image's shorter side is 500.
            updateTransformation(Transformation().apply { setScale(2f, 2f); postRotate(90f); postTranslate(100f, 0f) }, 1000, 500)
            setRelativeSource(0.1f, 0.2f, 0.3f, 0.04f, 10f)
        }
        // Source (100, 100) scales to (200, 200), turns to (-200, 200) and shifts to (-100, 200).
        assertEquals(-100f, vector.destinationPositionX, 1e-3f)
        assertEquals(200f, vector.destinationPositionY, 1e-3f)
        assertEquals(300f, vector.destinationWidth, 1e-3f)
        // Source rotation 10 plus the matrix angle 90.
        assertEquals(100f, vector.destinationRotation, 1e-3f)

        vector.setDestination(0f, 0f, 600f, 40f, 190f)
        // Destination (0, 0) maps back through shift, turn and scale to source (0, 50): relative x
        // 0 and y 50 / 500. The width 600 halves to 300, which is 0.6 of 500, and 190 minus 90
        // leaves 100.
        assertEquals(0f, vector.relativeSourcePositionX, 1e-5f)
        assertEquals(0.1f, vector.relativeSourcePositionY, 1e-5f)
        assertEquals(0.6f, vector.relativeSourceWidthShortSide, 1e-5f)
        assertEquals(100f, vector.sourceRotation, 1e-3f)
    }

    @Test
    fun snappingHoldsLetsGoWithoutJumpAndResets() {
        val helper = SnappingHelper(10f, 0.05f, 0.05f, 0.05f, 0.05f, true, true, floatArrayOf(0f, 90f, 180f, 270f, 360f),
            StateHandler(RuntimeEnvironment.getApplication()))
        val crop = RectF(0f, 0f, 600f, 400f)
        val sprite = RectF(250f, 180f, 350f, 220f)
        // The sprite's center, 300, is the center of the 600 px crop, so 305 is held on it;
        // mapXToSnapSystem gives the raw value back.
        assertEquals(300f, helper.mapXFromSnapSystem(305f, crop, sprite))
        assertEquals(305f, helper.mapXToSnapSystem(300f, crop, sprite))
        assertEquals(200f, helper.mapYFromSnapSystem(205f, crop, sprite))
        // The sprite's right bound on the padding line at 570.
        assertEquals(520f, helper.mapXFromSnapSystem(525f, crop, sprite))

        // At 535 the hold breaks, and the -15 between the input and the snapped 520 is kept as an
        // applied offset.
        assertEquals("leaving goes on from the target", 520f, helper.mapXFromSnapSystem(535f, crop, sprite))
        assertEquals(-15f, helper.appliedOffsetX)
        // Right after letting go, 522 passes as is and no offset is left, until reset arms
        // snapping again.
        assertEquals("not caught again at once", 522f, helper.mapXFromSnapSystem(522f, crop, sprite))
        assertFalse(helper.hasOffset())
        helper.reset()
        assertEquals(520f, helper.mapXFromSnapSystem(522f, crop, sprite))

        // -267 snaps to -270 though only positive steps are listed; with false, 93 passes through
        // unchanged.
        assertEquals(90f, helper.mapRotationFromSnapSystem(93f, 100f, true))
        assertEquals(-270f, helper.mapRotationFromSnapSystem(-267f, 100f, true))
        assertEquals(93f, helper.mapRotationFromSnapSystem(93f, 100f, false))
    }

    @Test
    fun textDrawerWrapsAndFits() {
        val drawer = TextInBoundsDrawer().apply {
            paint.typeface = Typeface.createFromFile("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")
            setText("aaa aaa\nc", true)
        }
        val bounds = { drawer.getRealBounds(MultiRect()) }
        val twoWords = drawer.paint.measureText("aaa aaa")
        // Unbounded, each explicit line stays one line and the width is that of the wider line.
        assertEquals(2 * drawer.lineHeight, bounds().height, 1e-3f)
        assertEquals(twoWords, bounds().width, 1e-3f)

        // One pixel below the two-word width makes the first line wrap at the space, giving three
        // lines, and the bounds take the set width.
        drawer.setWidth(twoWords.toInt() - 1)
        assertEquals(3 * drawer.lineHeight, bounds().height, 1e-3f)
        assertEquals(twoWords.toInt() - 1f, bounds().width)

        // Returns the rounded-up width of the widest line that fits: with room that is both words,
        // but with only the one-word width plus 5 it is a single word.
        assertEquals(kotlin.math.ceil(twoWords).toInt(), drawer.resetBoundsToFitSize(100000))
        val oneWord = drawer.paint.measureText("aaa")
        assertEquals(kotlin.math.ceil(oneWord).toInt(), drawer.resetBoundsToFitSize(oneWord.toInt() + 5))
    }

    @Test
    fun replaceRunnableAddsNoSecondWaitingRun() {
        val runs = AtomicInteger()
        val release = CountDownLatch(1)
        val started = CountDownLatch(1)
        val done = CountDownLatch(2)
        // The first run blocks until released; the three invokes made meanwhile must add exactly
        // one run, because the flag was cleared before the blocked run began.
        val task = object : ThreadUtils.ReplaceThreadRunnable("replace-test") {
            override fun run() {
                if (runs.incrementAndGet() == 1) {
                    started.countDown()
                    release.await()
                }
                done.countDown()
            }
        }
        task.invoke()
        started.await()
        repeat(3) { task.invoke() }
        release.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Extra wait, so a third run, if there were one, would have time to count.
        Thread.sleep(100)
        assertEquals(2, runs.get())
    }

    /**
     * Builds a MotionEvent with pointer ids 0 to n-1 from x, y pairs; the action may carry a
     * pointer index.
     */
    private fun event(action: Int, vararg xy: Float) = MotionEvent.obtain(0, 0, action, xy.size / 2, IntArray(xy.size / 2) { it },
        Array(xy.size / 2) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }, 0, 1f, 1f, 0, 0, 0, 0)

    @Test
    fun transformDifferenceAboutCenterAndBetweenPointers() {
        val touches = TransformedMotionEvent()
        // Start (110, 100), move to (100, 120), center (100, 100): scale 2, a 90° turn, and no
        // xDiff because a fixed center suppresses translation. The move projected on the
        // center-to-start line is -10.
        touches.update(event(MotionEvent.ACTION_DOWN, 110f, 100f))
        touches.update(event(MotionEvent.ACTION_MOVE, 100f, 120f))
        touches.setFixedCenterPoint(100f, 100f)
        touches.obtainTransformDifference().run {
            assertEquals(2f, scale, 1e-4f)
            assertEquals(90f, angleDiff, 1e-3f)
            assertEquals(0f, xDiff)
            assertEquals(-10f, orthogonalDistanceTo(110f, 100f), 1e-4f)
        }

        // Pointer 1 going down is a checkpoint, which resets the start positions to (100, 100) and
        // (200, 100).
        touches.update(event(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 200f, 100f))
        assertTrue(touches.isCheckpoint)
        touches.update(event(MotionEvent.ACTION_MOVE, 100f, 100f, 100f, 300f))
        // The second pointer ends at (100, 300): twice as far from the first, a quarter turn, and
        // the midpoint shifted by (-50, 100).
        touches.obtainTransformDifference().run {
            assertEquals(2f, scale, 1e-4f)
            assertEquals(90f, angleDiff, 1e-3f)
            assertEquals(-50f, xDiff, 1e-4f)
            assertEquals(100f, yDiff, 1e-4f)
        }
    }
}
