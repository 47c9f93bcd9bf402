/*
 * Renders a text sticker into the OpenGL editor pipeline and lets the user move, scale, rotate and
 * resize its text box on screen. Text is laid out by a TextInBoundsDrawer in a space where the
 * sticker height is 1000 units, and every rect or matrix method scales that space by the sprite
 * height divided by 1000. For preview, refreshTexture pushes the drawer state to its worker copy
 * and asks loadBitmapCache for a size-clamped canvas texture, which a background task draws and
 * then hands back to the main thread for a render. For export, onDrawLayer draws the text straight
 * into a texture of the requested layer size. Motion events record a start pose at each
 * checkpoint, then map every move through the snapping helper and write the result back into the
 * layer settings.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import java.util.concurrent.locks.ReentrantLock

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.ui.layer.AdjustableBoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.orthogonalDistanceTo

@SuppressLint("ViewConstructor")
open class TextGlLayer(stateHandler: StateHandler, private val settings: TextLayerSettings) : AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {

    companion object {
        /**
         * Texture sides are kept between CACHE_THRESHOLD and this size in pixels; CACHE_THRESHOLD
         * is also the change in pixels that must be exceeded before the preview cache is redrawn
         * at a new size.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048
        private const val CACHE_THRESHOLD = 128

        @JvmField
        @Deprecated("It is highly recommended not to use this option because emoji are device specific, pixelated, and have a long render time.")
        var ALLOW_SYSTEM_EMOJI = false
        @JvmField
        var BOUNDING_BOX_WIDTH_AUTO_FIT = true
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24f / 255f, 24f / 255f, 24f / 255f, 1f)

        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        @JvmField
        var SNAP_PADDING_TOP = 0.05f
        @JvmField
        var SNAP_PADDING_LEFT = 0.05f
        @JvmField
        var SNAP_PADDING_RIGHT= 0.05f
        @JvmField
        var SNAP_PADDING_BOTTOM= 0.05f
        @JvmField
        var SNAP_TO_VERTICAL_CENTER = true
        @JvmField
        var SNAP_TO_HORIZONTAL_CENTER = true
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        /**
         * Rotation targets used by the snapping helper; this is read once per layer when
         * snappingHelper is built, so reassigning it affects only layers created afterwards.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }

    private val transformSettings: TransformSettings by stateHandlerResolve<TransformSettings>()
    private val loadState: LoadState by stateHandlerResolve<LoadState>()

    /**
     * Per-instance identity hash keeps task names of different text layers apart, so replacing
     * tasks of one layer does not cancel another's.
     */
    private val renderTaskID = "TextRenderer${System.identityHashCode(this)}" // Must be unique for this instance

    /**
     * Scratch vector that converts edited screen values back into relative source values written
     * to settings.
     */
    private var formatPos = TransformedVector()
    /**
     * Pose captured at the start of a gesture (each checkpoint); move events are applied relative
     * to it.
     */
    private var startPos = TransformedVector()
    /**
     * Pose of the width-adjust handle at gesture start; its destination position is the pivot that
     * the drag distance is measured from.
     */
    private var startAdjustWidth = TransformedVector()

    /**
     * Screen point kept fixed as rotation/scale center while dragging the adjust handle or an edge
     * element.
     */
    private var startFixedCenterPointX = 0f
    private var startFixedCenterPointY = 0f
    private var isMotionToAdjustBoundingBox = false
    private var isMotionWithFixedCenterPoint = false

    /**
     * Set by setImageRect so the cached imageSize is read again from loadState on next access.
     */
    private var imageDataIsInvalid = true
    /**
     * Recomputed whenever invalidated or when the cached size is zero, so a source size that was
     * not yet loaded is retried on every access.
     */
    private val imageSize by SingletonReference({ imageDataIsInvalid || it.isZero }) {
        imageDataIsInvalid = false
        loadState.sourceSize
    }

    /**
     * Becomes true at the end of init; refreshTexture and glSetup do nothing before that.
     */
    private var isInitialInfoLoaded = false
    /**
     * Preview rendering draws nothing until the background task has filled the texture once.
     */
    private var isInitialTextureRendered = false

    /**
     * This is in pixel ready to satisfy the request of [loadBitmapCache]
     */
    private var neededCacheSize = intArrayOf(0,0)

    /**
     * Last clamped size handed to the cache task; zero in either side forces the next
     * loadBitmapCache call to redraw.
     */
    private var lastRequestedCacheSize = intArrayOf(0,0)

    /**
     * Set when a refresh arrives while a cache draw is running; afterTextureUpdated then reruns
     * refreshTexture once that draw has finished.
     */
    @Volatile
    private var wantRefresh = false

    /**
     * True from the moment refreshTexture starts a cache load until the task finishes or the load
     * is skipped, so overlapping refreshes are folded into one.
     */
    @Volatile
    private var isCacheLoading = false

    private val textDrawer = TextInBoundsDrawer()
    private var renderEmoji = false
    private val backgroundPaint: Paint = Paint()
    private val boundingBoxUIElement = AdjustableBoundingBoxUIElement()

    /**
     * Snapping settings are copied from the companion values at construction time.
     */
    private val snappingHelper = SnappingHelper(
            SNAP_RANGE_IN_DP, SNAP_PADDING_LEFT, SNAP_PADDING_TOP,SNAP_PADDING_RIGHT, SNAP_PADDING_BOTTOM,
            SNAP_TO_HORIZONTAL_CENTER, SNAP_TO_VERTICAL_CENTER, SORTED_ROTATION_SNAP_POINTS,
            stateHandler
    )

    //region: glResources

    private val glTexture by GlLayerBase.SetupInit(this) { GlCanvasTexture() }

    private val glLayerRect by GlLayerBase.SetupInit(this) { GlLayerRect() }

    private val glProgramSticker by GlLayerBase.SetupInit(this) { GlProgramStickerDraw() }

    //endregion

    private val loadPictureCacheTaskLock = ReentrantLock()

    /**
     * This is a cheap way to ensure that there is only one renderTask at a time.
     */
    private val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable = object : ThreadUtils.ReplaceThreadRunnable(renderTaskID + System.identityHashCode(null)) {
        // Runs on a background thread; draws the text at neededCacheSize into the GL canvas
        // texture using the worker-safe drawer copy.
        override fun run() {
            loadPictureCacheTaskLock.lock()
            try {
                // Takes the latest state pushed by pushStateToWorker, so the drawing does not read
                // the main-thread drawer while it changes.
                val workerSafe = textDrawer.workerSafe.update()
                val cacheWidth = neededCacheSize[0]
                val cacheHeight = neededCacheSize[1]

                val texture = glTexture
                texture.setSize(cacheWidth, cacheHeight)
                val canvas = texture.lockCanvas()
                if (canvas != null) {
                    try {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR)

                        // Scale the text bounds to the size of the cache
                        val bounds = workerSafe.obtainRealRectWithBounds()
                        // Stretches drawer units onto the texture, for example bounds 2000 wide
                        // into a 500-pixel cache gives a scale of 0.25, so the whole text always
                        // fills the texture regardless of aspect.
                        canvas.scale(cacheWidth / bounds.width, cacheHeight / bounds.height)
                        bounds.recycle()

                        drawText(canvas, settings.stickerConfig, workerSafe)
                    } finally {
                        texture.unlock()
                    }
                    isInitialTextureRendered = true
                }
            } finally {
                // Cleared in finally so a failing draw does not leave later refreshes parked in
                // wantRefresh forever.
                isCacheLoading = false
                loadPictureCacheTaskLock.unlock()
            }

            // Runs only after the finally block, so the render happens with the lock released and
            // the loading flag cleared.
            afterTextureUpdated.invoke()
        }
    }

    /**
     * Main-thread follow-up of a cache draw: shows the new texture and then starts any refresh
     * that was requested while the draw was running.
     */
    private val afterTextureUpdated: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() {
            render()

            if (wantRefresh) {
                wantRefresh = false
                refreshTexture()
            }
        }
    }

    /**
     * Lets the GL thread ask for a cache of the current on-screen size; loadBitmapCache must run
     * on the main thread.
     */
    private val requestCacheReloading: ThreadUtils.MainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        @MainThread
        override fun run() {
            loadBitmapCache()
        }
    }

    private val loadExternalFont: ThreadUtils.SequencedThreadRunnable = object : ThreadUtils.SequencedThreadRunnable(
            "FontLoader_${System.identityHashCode(this@TextGlLayer)}" + System.identityHashCode(null)
    ) {
        // Reading the typeface here loads it in the background ahead of init, which reads it again
        // on the main thread.
        override fun run() {
            // Resolving the typeface may load the font file, so it is done off the main thread.
            settings.stickerConfig.typeface
        }
    }

    /**
     * UI drawing is enabled so onDrawUI can paint the bounding box and snapping guides.
     */
    init {
        setWillDrawUi(true)
        loadExternalFont.invoke()
    }

    val emojiImagePaint: Paint = Paint().apply { isFilterBitmap = true }

    /**
     * Padding around the text in drawer units, one fifth of a line height; it is added before
     * scaling to the sprite size.
     */
    @get:MainThread
    private val textPadding: Float
        get() = textDrawer.lineHeight / 5

    @get:MainThread
    private val config: TextStickerConfig
        get() = settings.stickerConfig

    /**
     * Places the bounding box UI element at the sprite's screen position, rotation and size so its
     * touch handles match the drawn text.
     */
    private fun updateUIElements() {
        obtainSpriteDestinationRect(imageToScreenUITransformation)
        val spriteVector = TransformedVector.obtain().apply {
            updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
            setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
        }

        boundingBoxUIElement.apply {
            setWorldTransformation(imageToScreenUITransformation)
            setPos(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
            setRotation(spriteVector.sourceRotation)
            obtainSpriteDestinationRect(imageToScreenUITransformation).also {
                setSize(it.width(), it.height())
                it.recycle()
            }
        }

        spriteVector.recycle()
    }

    /**
     * Caller owns the returned vector and must recycle it; passing null keeps the result in image
     * (source) coordinates only.
     */
    open fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        return TransformedVector.obtain().apply {
            updateTransformation(transformation, imageSize.width, imageSize.height)
            setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerWidth, settings.stickerTextSize, settings.stickerRotation)
        }
    }

    /**
     * The main thread reads the live drawer; any other thread reads the worker copy, which only
     * changes when pushStateToWorker is called.
     */
    private fun obtainRealBounds(): MultiRect {
        return if (ThreadUtils.thisIsUiThread()) {
            textDrawer.getRealBounds(MultiRect.obtain())
        } else {
            textDrawer.workerSafe.getRealBounds(MultiRect.obtain())
        }
    }

    @AnyThread
    open fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val spriteVector = obtainSpriteVector(transformation)
        val scale = spriteVector.sourceHeight / 1000f

        val resultRect = obtainRealBounds()
        resultRect.apply {
            offset(-right / 2, -bottom / 2)
            addMargin(textPadding)
            scaleSize(scale)
        }

        spriteVector.recycle()
        return resultRect
    }

    /**
     * Returns the [MultiRect] of the sprite's bounds in screen (UI) coordinates.
     */
    @AnyThread
    open fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val spriteVector = obtainSpriteVector(imageToScreenUITransformation)

        val resultRect = obtainRealBounds()
        val scale = spriteVector.destinationHeight / 1000f

        resultRect.apply {
            //Center rect and apply scale
            offset(-right / 2, -bottom / 2)
            addMargin(textPadding)
            scaleSize(scale)
            // Re-centers on the origin after margin and scaling so the flip and rotation below
            // pivot on the sprite center.
            offset(-centerX(), -centerY())
        }

        val matrix = Transformation.obtain().apply {
            postTranslate(spriteVector.destinationPositionX, spriteVector.destinationPositionY)
            if (settings.isHorizontalFlipped) {
                postScale(-1f, 1f,
                        spriteVector.destinationPositionX, spriteVector.destinationPositionY
                )
            }
            if (withRotation) {
                postRotate(spriteVector.destinationRotation,
                        spriteVector.destinationPositionX, spriteVector.destinationPositionY
                )
            }
        }

        matrix.mapRect(resultRect)
        matrix.recycle()
        spriteVector.recycle()
        return resultRect
    }

    @AnyThread
    open fun obtainSpriteMatrix(): Transformation {
        val spriteVector = obtainSpriteVector(null)

        val matrix = Transformation.obtain().apply {
            postTranslate(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
            if (settings.isHorizontalFlipped) {
                postScale(-1f, 1f,
                        spriteVector.sourcePositionX, spriteVector.sourcePositionY
                )
            }
            postRotate(spriteVector.sourceRotation,
                    spriteVector.sourcePositionX, spriteVector.sourcePositionY
            )
        }

        spriteVector.recycle()
        return matrix
    }

    @OnEvent("EditorShowState.TRANSFORMATION")
    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isInEditMode) {
            RecyclerMark.obtain().apply {
                val spriteWorldBounds = obtainSpriteScreenBounds(false).also { add(it) }
                val spriteWorldBoundsWithRotation = obtainSpriteScreenBounds(true).also { add(it) }
                val spriteVector = obtainSpriteVector(imageToScreenUITransformation).also { add(it) }
                val visibleImageRect = showState.obtainVisibleImageRegion().also { add(it) }
                snappingHelper.drawSnappingGuides(canvas, spriteVector, spriteWorldBounds, spriteWorldBoundsWithRotation, visibleImageRect)
                recycle()
            }
            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    @MainThread
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    @MainThread
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    @MainThread
    override fun setImageRect(rect: Rect) {
        imageToScreenUITransformation = showState.obtainWorldTransformation()
        imageDataIsInvalid = true
        init()
    }

    @MainThread
    private fun init() {
        val textStickerConfig = settings.stickerConfig
        val text = textStickerConfig.text

        val paint = textDrawer.paint
        paint.typeface = textStickerConfig.typeface
        paint.textAlign = textStickerConfig.align

        textDrawer.setText(text, false, paint)
        renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(text)

        if (settings.hasInitialPosition()) {
            updateDrawerWidth()
        } else {
            setInitialPosition()
        }

        textDrawer.pushStateToWorker()
        refreshTexture()
        isInitialInfoLoaded = true
        render()
    }

    @MainThread
    protected open fun setInitialPosition() {
        RecyclerMark.obtain().apply {
            val spriteVector = obtainSpriteVector(imageToScreenUITransformation).also { add(it) }
            val visibleImageRect = showState.obtainVisibleImageRegion().also { add(it) }
            spriteVector.setDestination(
                    visibleImageRect.centerX(),
                    visibleImageRect.centerY(),
                    min(visibleImageRect.width, visibleImageRect.height) * .75f,
                    min(visibleImageRect.width, visibleImageRect.height) * 0.05f,
                    0f)

            settings.setPosition(
                    spriteVector.relativeSourcePositionX,
                    spriteVector.relativeSourcePositionY,
                    spriteVector.sourceRotation,
                    spriteVector.relativeSourceHeightShortSide,
                    spriteVector.relativeSourceWidthShortSide)

            if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
                settings.flipHorizontal()
            }
            setFitSize()

            recycle()
        }
    }

    @OnEvent("TransformSettings.HORIZONTAL_FLIP")
    fun onFlipImage(transformSettings: TransformSettings) {
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }
    }

    @MainThread
    fun updateDrawerWidth() {
        obtainSpriteVector(imageToScreenUITransformation).run {
            textDrawer.setWidth((sourceWidth * 1000f / sourceHeight).roundToInt())
            recycle()
        }
    }

    /**
     * Makes the source rect fit the drawn text.
     */
    @MainThread
    protected fun setFitSize() {
        val spriteVector = obtainSpriteVector(imageToScreenUITransformation)
        formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

        val showSize = showState.obtainVisibleImageRegion()
        val heightAspect = spriteVector.sourceHeight / 1000f

        // Get wanted width for inflating the text.
        val newAbsoluteWidth = textDrawer.resetBoundsToFitSize((showSize.width / heightAspect).roundToInt()) * heightAspect

        formatPos.sourceRadius = newAbsoluteWidth

        showSize.recycle()

        settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
        spriteVector.recycle()
    }

    /**
     * Brings the drawer in line with the current config and starts a cache redraw. A non-sync call
     * during a running load only sets wantRefresh. Clearing lastRequestedCacheSize forces
     * loadBitmapCache to redraw even if the size has not changed.
     */
    open fun refreshTexture(sync: Boolean = false) {
        if (!isInitialInfoLoaded) // Init not called
            return
        if (isCacheLoading && !sync) {
            wantRefresh = true
        } else {
            isCacheLoading = true
            lastRequestedCacheSize[0] = 0
            lastRequestedCacheSize[1] = 0

            val textPaint = textDrawer.paint
            val hasChangedFont = textPaint.typeface != config.typeface
            val hasChangedText = textDrawer.text != config.text

            if (hasChangedText) {
                renderEmoji = ALLOW_SYSTEM_EMOJI && TextInBoundsDrawer.textContainsEmoji(config.text)
            }

            textPaint.textAlign = config.align

            // After a new text or font, the box either refits to the text or keeps its width and
            // rewraps, depending on BOUNDING_BOX_WIDTH_AUTO_FIT.
            if (hasChangedFont || hasChangedText) {
                textPaint.typeface = config.typeface
                textDrawer.invalidate(BOUNDING_BOX_WIDTH_AUTO_FIT)
                textDrawer.setText(config.text, BOUNDING_BOX_WIDTH_AUTO_FIT)
                if (BOUNDING_BOX_WIDTH_AUTO_FIT) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            } else {
                // A negative width means none has been stored yet, so it is derived from the text.
                if (settings.stickerWidth < 0) {
                    setFitSize()
                } else {
                    updateDrawerWidth()
                }
            }

            textDrawer.pushStateToWorker()
            loadBitmapCache(sync)
            render()
        }
    }

    @MainThread
    open fun loadBitmapCache(sync: Boolean = false) {
        if ((!sync && !isSetupDone()) || isHeadlessRenderer()) {
            isCacheLoading = false
            return // OpenGl is not ready yet
        }

        obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
            loadBitmapCache(width.roundToInt(), height.roundToInt(), sync)
            recycle()
        }
    }

    @SuppressLint("WrongThread")
    @MainThread
    open fun loadBitmapCache(width: Int, height: Int, sync: Boolean = false) {
        // Unlike the overload above, this early return leaves isCacheLoading unchanged.
        if ((!sync && !isSetupDone()) || isHeadlessRenderer()) {
            return // OpenGl is not ready yet
        }

        // Both sides are kept within 128..2048 pixels, so a tiny sticker still gets a readable
        // texture and a huge one stays within the texture limit.
        val clampedWidth = clamp(width, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)
        val clampedHeight = clamp(height, CACHE_THRESHOLD, MAXIMUM_TEXTURE_SIZE)

        val canDraw = lastRequestedCacheSize[0] == 0 || lastRequestedCacheSize[1] == 0
        // Small size changes reuse the cache: with 512 stored, a request of 600 differs by 88 and
        // is ignored, while 700 differs by 188 and triggers a redraw.
        val hasWidthMoved = CACHE_THRESHOLD < abs(width - lastRequestedCacheSize[0])
        val hasHeightMoved = CACHE_THRESHOLD < abs(height - lastRequestedCacheSize[1])

        if (canDraw || hasWidthMoved || hasHeightMoved) {
            lastRequestedCacheSize[0] = clampedWidth
            lastRequestedCacheSize[1] = clampedHeight

            neededCacheSize[0] = clampedWidth
            neededCacheSize[1] = clampedHeight

            // A sync call draws on the calling thread; otherwise the replacing task runs in the
            // background and supersedes any queued draw.
            if (sync) {
                loadPictureCacheTask.run()
            } else {
                loadPictureCacheTask.invoke()
            }
        } else {
            isCacheLoading = false
        }
    }

    @AnyThread
    override fun isRelativeToCrop(): Boolean {
        return false
    }

    //region: GL

    @WorkerThread
    override fun glSetup(): Boolean {
        if (!isInitialInfoLoaded)
            return false

        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        return true
    }

    @WorkerThread
    override fun afterGlSetupDone() {
        // Draws the first texture synchronously on the GL thread instead of waiting for a
        // background task.
        refreshTexture(true)
    }

    /**
     * After a rebind the cache size bookkeeping is cleared so the next request redraws the
     * texture.
     */
    override fun onRebound() {
        super.onRebound()
        isCacheLoading = false
        lastRequestedCacheSize[0] = 0
        lastRequestedCacheSize[1] = 0
        render()
    }

    @WorkerThread
    override fun onDrawLayer(requested: Requested) {
        RecyclerMark.obtain().apply {
            val isPreviewMode = requested.isPreviewMode && !isHeadlessRenderer()
            val layerRect = requested.region

            val destinationRect = obtainSpriteDestinationRect(requested.transformation).also { add(it) }

            var isFlaggedAsIncomplete = false

            // Export always draws because it creates its own texture below; preview waits until
            // the cache has been filled once.
            val hasRenderedTexture = isInitialTextureRendered || !isPreviewMode
            if (hasRenderedTexture) {
                val cropRect = transformSettings.obtainFitRect(requested.transformation).also { add(it) }

                val stickerWorldTransformation = obtainSpriteMatrix().also { add(it) }.apply {
                    postConcat(requested.transformation)
                }

                // The cached texture is mapped onto the sprite rect through the sticker-to-world
                // matrix, clipped to the requested region.
                if (isPreviewMode) {
                    /* Preview rendering */

                    glLayerRect.run {
                        setShape(destinationRect, stickerWorldTransformation, layerRect)
                        setBackgroundTexture(destinationRect, stickerWorldTransformation, cropRect)
                    }

                    // Each preview frame re-requests the cache; loadBitmapCache ignores it unless
                    // the size changed by more than CACHE_THRESHOLD.
                    requestCacheReloading.invoke()
                } else {
                    /* Export rendering */

                    val workerSafe = textDrawer.workerSafe.update()

                    // Set the shape to the whole layer
                    glLayerRect.run {
                        // The quad covers the whole requested region with no extra matrix; the
                        // text's placement lives in the texture matrix instead.
                        setShape(layerRect, null, layerRect)
                        setBackgroundTexture(layerRect, null, cropRect)
                    }

                    // Matrix for the texture on the original size
                    val sourceCords = floatArrayOf(-1f, +1f, -1f, -1f, +1f, +1f, +1f, -1f)
                    val destinationCords = floatArrayOf(-1f, +1f, -1f, -1f, +1f, +1f, +1f, -1f)

                    // Maps the corners of the drawer bounds, moved to the origin, onto the corners
                    // of the scaled sprite rect, then applies the sprite placement and world
                    // transformation, then shifts so the region's top left becomes the texture's
                    // origin.
                    val textureMatrix = Transformation.obtainIn(this).also {
                        val realBounds = workerSafe.obtainRealRectWithBounds().also { bounds -> add(bounds) }.apply {
                            offset(-left, -top)
                        }
                        realBounds.getEdges(sourceCords)
                        destinationRect.getEdges(destinationCords)
                        it.setToCordsMapping(sourceCords, destinationCords)
                        it.postConcat(stickerWorldTransformation)

                        it.postTranslate(-layerRect.left, -layerRect.top) // Translate to top left
                    }

                    // The texture is only redrawn when the region is larger than one pixel in at
                    // least one direction.
                    if (layerRect.width > 1 || layerRect.height > 1) {
                        val texture = glTexture
                        texture.setSize(layerRect.width.roundToInt(), layerRect.height.roundToInt())
                        val canvas = texture.lockCanvas()
                        if (canvas != null) {
                            try {
                                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                                canvas.setMatrix(textureMatrix)
                                drawText(canvas, settings.stickerConfig, workerSafe)
                            } finally {
                                texture.unlock()
                            }
                        } else {
                            // A canvas that cannot be locked marks the frame incomplete and skips
                            // the GL draw.
                            flagAsIncomplete()
                            isFlaggedAsIncomplete = true
                        }
                    }
                }

                // The crop rect expressed as fractions of the layer, for example a crop centered
                // at 500 in a 1000-wide layer gives 0.5; the shader uses these with
                // OUTSIDE_COLOR_RGBA and the aspect to treat the area outside the crop.
                val rangeInCenterX = cropRect.centerX() / layerRect.width
                val rangeInCenterY = cropRect.centerY() / layerRect.height
                val rangeInWidth = cropRect.width / layerRect.width
                val rangeInHeight = cropRect.height / layerRect.height
                val aspect = layerRect.width / layerRect.height

                if (!isFlaggedAsIncomplete) {
                    // When the upload fails, the frame is flagged incomplete and preview falls
                    // back to waiting for a freshly drawn cache.
                    val hasValidTexture = glTexture.updateTexture()
                    if (!hasValidTexture) {
                        flagAsIncomplete()
                        isInitialTextureRendered = false
                    } else {
                        // region OpenGl setup
                        glProgramSticker.run {
                            setProgramConfig(glTexture.isExternalTexture)
                            glLayerRect.run {
                                enable(glProgramSticker)

                                glProgramSticker.run {
                                    setUniformImage(glTexture)
                                    setAndroidColorMatrix(settings.colorMatrix)
                                    setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
                                    setUniformOutsideLineAspect(aspect)
                                    setUniformOutsideRangeRect(rangeInCenterX, rangeInCenterY, rangeInWidth, rangeInHeight)
                                }
                                draw()
                                disable()
                            }
                        }
                        // endregion
                    }
                }
            }
            recycle()
        }
    }
    //endregion

    //region: interaction handling

    @MainThread
    override fun onMotionEvent(event: TransformedMotionEvent) {
        RecyclerMark.obtain().apply {
            if (isMovable()) {
                updateUIElements()

                startPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
                formatPos.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)
                startAdjustWidth.updateTransformation(imageToScreenUITransformation, imageSize.width, imageSize.height)

                val spriteRect = obtainSpriteScreenBounds().also { add(it) }
                val cropRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(this))
                if (event.isCheckpoint) {
                    startPos.setRelativeSource(
                            settings.spriteX,
                            settings.spriteY,
                            settings.stickerWidth,
                            settings.stickerTextSize,
                            settings.stickerRotation
                    )

                    val currentlyTouchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                    if (currentlyTouchedElement != null && currentlyTouchedElement.id == AdjustableBoundingBoxUIElement.ELEMENT_ADJUST) {
                        isMotionToAdjustBoundingBox = true
                        isMotionWithFixedCenterPoint = true
                        boundingBoxUIElement.obtainLocalToWorldTransformedVector().also { vector ->
                            vector.setSource(currentlyTouchedElement.worldX, currentlyTouchedElement.worldY)
                            startAdjustWidth.setDestination(vector.destinationPositionX, vector.destinationPositionY)
                            vector.recycle()
                        }
                        startAdjustWidth.relativeSourceRadiusShortSide = settings.stickerWidth
                    } else {
                        isMotionToAdjustBoundingBox = false
                        // Dragging an edge element scales and rotates around the sprite center
                        // instead of the gesture's own center.
                        isMotionWithFixedCenterPoint = currentlyTouchedElement is EdgeUIElement
                    }

                    if (isMotionWithFixedCenterPoint) {
                        startFixedCenterPointX = startPos.destinationPositionX
                        startFixedCenterPointY = startPos.destinationPositionY
                        event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                    }

                    val pointDistance = event.screenEvent.obtainTransformDifference().also {
                        add(it)
                    }.distance

                    // Converts the start pose into snapping coordinates so the move events can map
                    // back out of them with matching offsets.
                    startPos.setDestination(
                            snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, cropRegion, spriteRect),
                            snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, cropRegion, spriteRect),
                            destinationRotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, pointDistance)
                    )
                    snappingHelper.reset()
                } else if (event.isRelease) {
                    snappingHelper.reset()
                } else {
                    if (isMotionWithFixedCenterPoint) {
                        event.screenEvent.setFixedCenterPoint(startFixedCenterPointX, startFixedCenterPointY)
                    }

                    if (isMotionToAdjustBoundingBox) {
                        event.screenEvent.obtainTransformDifference().run {
                            // The width grows by twice the drag distance measured perpendicular to
                            // the pivot, because the box widens to both sides of its fixed center.
                            val distanceToPivot = orthogonalDistanceTo(startAdjustWidth.destinationPositionX, startAdjustWidth.destinationPositionY)
                            // The minimum width is one line height, converted from drawer units to
                            // source units by the start height divided by 1000.
                            formatPos.destinationRadius = (startAdjustWidth.destinationRadius + distanceToPivot * 2).butMin(textDrawer.lineHeight * startPos.sourceHeight / 1000f)
                            settings.stickerWidth = formatPos.relativeSourceRadiusShortSide
                            recycle()
                        }
                        updateDrawerWidth()
                    } else {
                        formatPos.setDestination(
                                startPos.destinationPositionX,
                                startPos.destinationPositionY,
                                startPos.destinationWidth,
                                startPos.destinationHeight,
                                startPos.destinationRotation
                        )

                        event.screenEvent.obtainTransformDifference().also { difference ->
                            add(difference)

                            formatPos.apply {
                                setDestinationPositionOffset(difference.xDiff, difference.yDiff)
                                destinationWidth *= difference.scale
                                destinationHeight *= difference.scale
                                setDestinationRotation(
                                        snappingHelper.mapRotationFromSnapSystem(
                                                destinationRotation + difference.angleDiff,
                                                difference.distance,
                                                event.pointerCount > 1 || isMotionWithFixedCenterPoint
                                        )
                                )
                                // Snapping is applied first and the clamp second, so the center of
                                // the sprite never leaves the visible crop region even when a snap
                                // target lies outside it.
                                setDestinationPosition(
                                        snappingHelper.mapXFromSnapSystem(destinationPositionX, cropRegion, spriteRect),
                                        snappingHelper.mapYFromSnapSystem(destinationPositionY, cropRegion, spriteRect)
                                )
                                setDestinationPosition(
                                        MathUtils.clamp(destinationPositionX, cropRegion.left, cropRegion.right),
                                        MathUtils.clamp(destinationPositionY, cropRegion.top, cropRegion.bottom)
                                )
                            }

                            settings.setPosition(
                                    formatPos.relativeSourcePositionX,
                                    formatPos.relativeSourcePositionY,
                                    formatPos.sourceRotation,
                                    formatPos.relativeSourceHeightShortSide,
                                    formatPos.relativeSourceWidthShortSide
                            )

                            // When snapping pulled the sprite, the same offset is added to the
                            // start pose so later moves continue from the snapped position instead
                            // of jumping back.
                            if (snappingHelper.hasOffset()) { // Update damping offset position
                                startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                            }
                        }

                    }
                }
                render()
            }
            recycle()
        }
    }

    @Deprecated("Use doRespondOnClick instead.", ReplaceWith("doRespondOnClick"))
    @MainThread
    open fun isInBitmap(event: TransformedMotionEvent) = doRespondOnClick(event)

    @MainThread
    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean = RecyclerMark.obtain().run {
        val intersectRect = obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
            val screenEdgeAwareness = 10 * uiDensity

            // Add more rectangular touch bounds to make selecting text stickers easier
            addMargin(screenEdgeAwareness)
        }.also { add(it) }

        val matrix = obtainSpriteMatrix().apply {
            postConcat(imageToScreenUITransformation)
        }.also { add(it) }

        val returnValue = event.isPositionHitting(0, intersectRect, matrix)
        recycle()
        returnValue
    }

    //endregion

    @WorkerThread
    @Synchronized
    open fun drawText(canvas: Canvas, config: TextStickerConfig, workerSafe: TextInBoundsDrawer.WorkerSafe) {
        val paint = workerSafe.paint

        backgroundPaint.color = config.backgroundColor
        workerSafe.obtainRealRectWithBounds().run {
            canvas.save()
            try {
                canvas.translate(-left, -top)
                canvas.drawRect(this, backgroundPaint)

                // Draws at a quarter of the resolution into a mask bitmap: a white pass with the
                // drawer flag set, then a second pass with DST_OUT and a widened stroke that
                // erases where the text lands. The bitmap is then stretched over the bounds. The
                // stroke width of 8 units shrinks to 2 pixels in the mask because of the 1/4
                // scale.
                if (renderEmoji) {
                    val scaleFactor = 4
                    val maskBitmap = Bitmap.createBitmap((width / scaleFactor).roundToInt(), (height / scaleFactor).roundToInt(), Bitmap.Config.ARGB_8888)

                    Canvas(maskBitmap).also { maskCanvas ->
                        maskCanvas.save()
                        maskCanvas.scale(1f / scaleFactor, 1f / scaleFactor)
                        maskCanvas.translate(-left, -top)
                        paint.color = Color.WHITE
                        workerSafe.draw(maskCanvas,true)
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                        paint.style = Paint.Style.FILL_AND_STROKE
                        paint.strokeWidth = scaleFactor * 2f
                        workerSafe.draw(maskCanvas,false)
                        paint.style = Paint.Style.FILL
                        // The shared paint is returned to fill style without a transfer mode so
                        // the normal text pass below is not affected.
                        paint.xfermode = null
                        maskCanvas.restore()
                    }

                    canvas.drawBitmap(maskBitmap, null, this, emojiImagePaint)
                }

                // The bounds rect goes back to the pool here; the text pass below does not use it.
                recycle()
                paint.color = config.color
                workerSafe.draw(canvas,false)
            } finally {
                canvas.restore()
            }
        }
    }

    /**
     * Ignored until GL setup is done. Content changes (config, bounding box, revert) redraw the
     * texture; changes that only affect placement, filter, edit mode or validity just re-render
     * with the existing texture.
     */
    override fun onStateChangeEvent(event: String) {
        if (isSetupDone())
            when (event) {
                "TextLayerSettings.CONFIG", "TextLayerSettings.BOUNDING_BOX", "TextLayerSettings.STATE_REVERTED" -> {
                    refreshTexture()
                }
                "TextLayerSettings.SpriteLayer.COLOR_FILTER", "TextLayerSettings.SpriteLayer.POSITION", "TextLayerSettings.EDIT_MODE", "TextLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> {
                    render()
                }
            }
    }
}
