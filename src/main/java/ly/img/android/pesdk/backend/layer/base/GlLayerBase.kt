/*
 * Base of editor layers. The render thread calls glDrawLayer, which runs the subclass's glSetup
 * until it reports success and then onDrawLayer for each frame. The main thread attaches the layer
 * to the state handler and draws its UI. GL objects made through SetupInit register with their
 * layer, so onRebound can drop them all and force the setup to run again on the next frame. Render
 * requests go out as an EditorShowState.RENDER event through the state handler.
 */
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

/**
 * A layer of the editor: it draws itself with OpenGL on the render thread, and its edit UI on a
 * canvas on the main thread. A layer that was never attached to the UI is a headless renderer.
 */
abstract class GlLayerBase(val stateHandler: StateHandler) {
    val showState: EditorShowState = stateHandler[EditorShowState::class.java]

    /** Maps the image onto the screen. */
    @Volatile
    var imageToScreenUITransformation: Transformation = showState.obtainWorldTransformation()

    val uiDensity: Float
        get() = stateHandler.context.resources.displayMetrics.density

    /** Tells the editor to call [onDrawUI]. */
    var willDrawUi = false
        private set

    /**
     * Set on the first attach and never cleared, so a detached layer still does not count as
     * headless.
     */
    private var wasAttached = false

    @Volatile
    private var isSetupDone = false

    @Volatile
    private var isIncomplete = false

    private val setupInits = ArrayList<SetupInit<*>>()

    protected fun setWillDrawUi(willDrawUi: Boolean) {
        this.willDrawUi = willDrawUi
    }

    open fun onAttachedToUI(stateHandler: StateHandler) {
        wasAttached = true
        // Once registered, the handler calls this layer's OnEvent methods on dispatch.
        stateHandler.register(this)
    }

    open fun onDetachedFromUI(stateHandler: StateHandler) {
        stateHandler.unregister(this)
    }

    fun isHeadlessRenderer() = !wasAttached

    fun isSetupDone() = isSetupDone

    open fun onWorldTransformationChanged(showState: EditorShowState) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        render()
    }

    /** Asks whoever shows the preview for a new frame. */
    fun render() {
        stateHandler.dispatch("EditorShowState.RENDER", showState)
    }

    protected fun flagAsIncomplete() {
        isIncomplete = true
    }

    /**
     * The render thread's entry: runs the setup until it succeeds, then draws. False when the
     * frame could not be drawn whole.
     */
    fun glDrawLayer(requested: Requested): Boolean {
        if (!isSetupDone) {
            // A failed setup skips the frame and is tried again on the next call.
            if (!glSetup()) return false
            isSetupDone = true
            afterGlSetupDone()
        }
        // Cleared before each draw, so only flagAsIncomplete calls made during this onDrawLayer
        // make the result false.
        isIncomplete = false
        onDrawLayer(requested)
        return !isIncomplete
    }

    /** The GL context was lost: its objects are made anew and the setup runs again. */
    open fun onRebound() {
        isSetupDone = false
        // Locked because SetupInit instances add themselves to the list when they are constructed.
        synchronized(setupInits) { setupInits.forEach { it.reset() } }
    }

    open fun onDrawUI(canvas: Canvas) {}

    abstract fun setImageRect(rect: Rect)

    abstract fun isRelativeToCrop(): Boolean

    protected abstract fun glSetup(): Boolean

    protected abstract fun afterGlSetupDone()

    protected abstract fun onDrawLayer(requested: Requested)

    abstract fun onMotionEvent(event: TransformedMotionEvent)

    abstract fun doRespondOnClick(event: TransformedMotionEvent): Boolean

    /**
     * A GL object of a layer, created on first read and made anew after [onRebound].
     */
    class SetupInit<T>(layer: GlLayerBase, private val create: () -> T) {
        private var current: T? = null

        init {
            // Adds itself to the layer's list at construction, so onRebound resets it with the
            // rest.
            synchronized(layer.setupInits) { layer.setupInits.add(this) }
        }

        val value: T
            /**
             * After reset the next read calls create again; reads and reset share this object's
             * lock.
             */
            @Synchronized get() = current ?: create().also { current = it }

        @Synchronized
        internal fun reset() {
            current = null
        }

        /**
         * Lets a layer write val x by SetupInit(this) { ... }.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }
}
