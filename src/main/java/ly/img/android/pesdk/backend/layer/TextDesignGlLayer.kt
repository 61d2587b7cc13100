/*
 * Draws a text-design sticker as an OpenGL layer and lets the user move, scale, rotate and pad it
 * by touch, storing every result in TextDesignLayerSettings. Settings events call refresh(), which
 * starts loadBitmapCache(); that queues LoadPictureCacheTask on a worker, which lays out the text,
 * rasterizes it into glTexture and records the texture size through setSourceSize(). When the task
 * ends it clears isCacheLoading and invokes setImageDimensionTask, which places the sticker the
 * first time and replays any refresh that arrived during the load. onDrawLayer draws an optional
 * inverted colour background and then that texture, using rects built from the settings and the
 * last texture size. setImageRect and glSetup must run before loading can happen:
 * loadBitmapCache() needs a non-empty imageRect, and glTexture is lateinit.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.support.annotation.AnyThread
import android.support.annotation.CallSuper
import android.support.annotation.MainThread
import android.support.annotation.Size
import android.support.annotation.WorkerThread
import android.util.DisplayMetrics
import android.util.Log

import java.util.concurrent.locks.ReentrantLock

import javax.microedition.khronos.opengles.GL10

import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.ScaleBackgroundBoundingBoxUIElement
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Implements EventListenerInterface so that onStateChangeEvent receives settings events once
 * onAttachedToUI has registered this layer as a callback.
 */
@SuppressLint("ViewConstructor")
class TextDesignGlLayer(stateHandler: StateHandler, private val settings: TextDesignLayerSettings) : GlLayer(stateHandler),
        EventListenerInterface {

    /**
     * Identifies LoadPictureCacheTask as a ReplaceThreadRunnable and is built from this instance's
     * identity hash.
     */
    private val renderTaskID: String
    private var uiPaint: Paint

    /**
     * Multiplies loadCachePixelSize to give the pixel budget in renderTexture; at 1f the budget
     * equals the requested size.
     */
    private val memoryScaleDown: Float
    /**
     * Copied from display metrics in init(); loadBitmapCache caps the cache pixel count at their
     * product.
     */
    private var screenWidth: Int = 0
    private var screenHeight: Int = 0

    /**
     * Pixel count of the last cache that was requested; -1 means there is none, and
     * loadBitmapCache then skips its size-difference check.
     */
    private var cachePixelSize: Long
    /**
     * Pixel count the worker task rasterizes; it is written just before the task is queued.
     */
    private var loadCachePixelSize: Long
    /**
     * Set to Long.MAX_VALUE in init, so this cap has no effect while it keeps that value.
     */
    private val maxCachePixelSize: Long

    /**
     * Image size in pixels, set through setImageRect; while its width is 0, setImageDimensions and
     * loadBitmapCache() do nothing.
     */
    private val imageRect: Rect
    /**
     * Size of the last rasterized texture, set by setSourceSize; the destination rects use it
     * together with the sticker radius.
     */
    private var spriteWidth: Int = 0
    private var spriteHeight: Int = 0

    private val dm: DisplayMetrics


    /**
     * Set by refresh on the main thread and cleared by the worker before it rebuilds the layout,
     * which is why it is volatile.
     */
    @Volatile private var needLayouting: Boolean = false
    /**
     * Records a refresh that arrived while a load was running; setImageDimensionTask replays it
     * once the load has finished.
     */
    @Volatile private var wantRefresh: Boolean = false

    /**
     * True from the moment a cache task is queued until onPostExecute runs; while it is set, no
     * further task is queued.
     */
    @Volatile private var isCacheLoading: Boolean = false
    /**
     * Makes the positioning in setImageDimensions run once; onRebound clears it so it can run
     * again.
     */
    @Volatile private var isInitialTextureRendered: Boolean = false

    // For GestureHandling, drawUI and onTouchEvent
    private val snappingHelper: SnappingHelper

    /**
     * Sticker vector captured at the start of a gesture and mapped into the snapping system; each
     * move is applied relative to it.
     */
    private var startPos: TransformedVector
    /**
     * Scratch vector that each move event rebuilds from startPos before writing the result into
     * settings.
     */
    private var formatPos: TransformedVector
    /**
     * Position and radius of the padding thumb at the start of a padding drag.
     */
    private var startPadding: TransformedVector

    /**
     * True when the gesture began on the padding thumb or on an edge element, so the gesture
     * pivots on the sticker centre.
     */
    private var startMotionWithFixedCenterPoint: Boolean = false
    private var isPaddingAdjustmentMotion: Boolean = false

    /**
     * Screen position of the sticker centre captured at gesture start and reapplied on every move
     * event.
     */
    private var fixedCenterPointX: Float = 0f
    private var fixedCenterPointY: Float = 0f

    // GL Stuff
    // --------
    private val loadPictureCacheTask: LoadPictureCacheTask
    /**
     * Created in glSetup, so reading any of these before glSetup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var glClearScissor: GlClearScissor
    private lateinit var glLayerRect: GlLayerRect
    private lateinit var glInvertCutRect: GlLayerRect
    private lateinit var glTexture: GlCanvasTexture
    private lateinit var glProgramSticker: GlProgramStickerDraw
    private lateinit var glProgramInvertCut: GlProgramTextDesignColorCut

    private val boundingBoxUIElement: ScaleBackgroundBoundingBoxUIElement
    /**
     * Padding values are divided by this factor for the thumb display and multiplied by it when a
     * drag is read back; it starts at 2f and setImageRect recomputes it.
     */
    private var paddingThumbShorteningFactor: Float = 0f

    private val textDesignRenderer: TextDesignRenderer

    private val transformSettings: TransformSettings

    /**
     * Finishes construction: sets up uiPaint, copies the screen size, posts setImageDimensions to
     * the main thread instead of calling it here, and requests a render.
     */
    private fun init() {
        uiPaint.alpha = 255
        uiPaint.isFilterBitmap = true
        uiPaint.isAntiAlias = true

        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels


        ThreadUtils.postToMainThread(object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                setImageDimensions()
            }
        })


        render()
    }

    @CallSuper
    @MainThread
    override fun onActivated() {
        super.onActivated()

        render()
    }

    @CallSuper
    @MainThread
    override fun onDeactivated() {
        super.onDeactivated()

        render()
    }

    @CallSuper
    @MainThread
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Runs only after imageRect has a width and only once per cycle of isInitialTextureRendered.
     * Without a stored position, it centres the sticker in the visible image region with a radius
     * of 0.75 of the shorter visible side and rotation 0: an 800×600 visible area gives a radius
     * of 450. The sticker is then flipped if the image is flipped, so the two start out matching.
     */
    @AnyThread
    protected fun setImageDimensions() {
        if (imageRect.width() != 0 && !isInitialTextureRendered) {
            isInitialTextureRendered = true
            // set default position
            if (!settings.hasInitialPosition()) {
                val spriteVector = obtainSpriteVector(imageToScreenUITransformation)
                val visibleArea = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtain())
                val centerX = visibleArea.centerX()
                val centerY = visibleArea.centerY()
                val width = visibleArea.width()
                val height = visibleArea.height()
                val imageSide = Math.min(width, height)
                spriteVector.setDestination(centerX, centerY, 0.75f * imageSide, 0f)
                visibleArea.recycle()
                settings.setPosition(spriteVector.relativeSourcePositionX, spriteVector.relativeSourcePositionY,
                        spriteVector.sourceRotation, spriteVector.relativeSourceRadiusShortSide)
                spriteVector.recycle()
                if (stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped) {
                    settings.flipHorizontal()
                }
            }
            render()
        }
    }

    /**
     * Toggles the sticker flip only when it differs from the image flip, so calling this again
     * with the same state changes nothing.
     */
    fun onFlipImage(transformSettings: TransformSettings) {
        if (settings.isHorizontalFlipped != transformSettings.isHorizontalFlipped) {
            settings.flipHorizontal()
        }
    }

    /**
     * Called from the worker after the texture size has been chosen. When the sticker has a width
     * constraint and the design is taller than wide, stickerSize is divided by the aspect: an
     * aspect of 0.5 turns a size of 0.2 into 0.4. The aspect is also stored for serialization.
     */
    private fun setSourceSize(w: Int, h: Int) {
        spriteWidth = w
        spriteHeight = h
        val aspect = textDesignRenderer.calculateAspect()
        if (settings.hasStickerConstraintWidth() && aspect < 1) {
            settings.stickerSize = settings.stickerSize / aspect
        }
        settings.serializeAspect = aspect
        render()
    }

    /**
     * Copies the current settings into the bounding box (position, rotation, padding thumbs,
     * contrast and size) so that drawing and hit testing use the same geometry.
     */
    private fun updateUIElements() {
        // Restore sticker transformation
        val spriteVector = TransformedVector.obtain().apply {
            updateTransformation(
                    imageToScreenUITransformation,
                    imageRect.width(),
                    imageRect.height())
            setRelativeSource(
                    settings.stickerX,
                    settings.stickerY,
                    settings.stickerSize,
                    settings.stickerRotation)
        }

        // Setup bounding box
        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
        boundingBoxUIElement.rotation = spriteVector.sourceRotation
        // Padding thumbs are only enabled for inverted designs
        boundingBoxUIElement.setEnableBackgroundAdjustThumbs(settings.isInverted)
        // Converts the padding into thumb units: padding 0.1 with a factor of 2 gives 0.05. The
        // padding drag in onMotionEvent multiplies by the same factor.
        boundingBoxUIElement.setRelativeBackgroundSize(settings.padding.toFloat() / paddingThumbShorteningFactor)
        if (settings.isInverted) {
            boundingBoxUIElement.makeContrastTo(settings.color)
        } else {
            boundingBoxUIElement.resetContrast()
        }
        // The size comes from the source radius and is not rotated; the rotation is set on the box
        // itself.
        val destinationRect = obtainSpriteDestinationRect(
                imageToScreenUITransformation)
        boundingBoxUIElement.setSize(destinationRect.width(), destinationRect.height())
        destinationRect.recycle()

        spriteVector.recycle()
    }

    @MainThread
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        // Snapping guides and bounding box are only drawn in edit mode
        if (settings.isInEditMode) {
            // Every pooled object added to rm is returned to its pool by the single rm.recycle()
            // call.
            val rm = RecyclerMark.obtain()

            // The unrotated bounds and the rotated bounds are both passed to the snapping guides.
            val stickerBounds = obtainSpriteScreenBounds(false)
            rm.add(stickerBounds)

            val stickerVector = obtainSpriteVector(imageToScreenUITransformation)
            rm.add(stickerVector)

            val rotatedStickerBounds = obtainSpriteScreenBounds(true)
            rm.add(rotatedStickerBounds)
            val visibleImageRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(rm))

            snappingHelper.drawSnappingGuides(canvas, stickerVector, stickerBounds, rotatedStickerBounds, visibleImageRegion)

            rm.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)

        }
    }

    private fun setPaddingFromUiThumbOffset(thumbOffset: Float) {
        // calc distance from sticker
        formatPos.setRelativeSource(
                settings.stickerX,
                settings.stickerY,
                settings.stickerSize
        )
        formatPos.updateTransformation(imageToScreenUITransformation)
        var paddingInMultiplesOfRadius = thumbOffset
        // remove the defined offset, to keep the thumb accurate
        paddingInMultiplesOfRadius -= imageToScreenUITransformation.mapRadius(PADDING_THUMB_OFFSET_IN_DP * uiDensity)
        // remove the radius, so we get a distance from sticker border to touch position
        paddingInMultiplesOfRadius -= formatPos.sourceWidth / 2
        paddingInMultiplesOfRadius *= paddingThumbShorteningFactor
        // we use the radius to do the whole calculation so we have a good start number to multiply with the padding
        formatPos.sourceRadius = paddingInMultiplesOfRadius
        settings.padding = formatPos.relativeSourceRadiusShortSide
    }

    /**
     * Returns a pooled vector that holds the sticker's relative position, size and rotation from
     * settings; the caller must recycle it. With a null transformation, only the source (image)
     * coordinates are used, as in obtainSpriteMatrix.
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        return TransformedVector
                .obtain()
                .apply {
                    updateTransformation(transformation, imageRect.width(), imageRect.height())
                    setRelativeSource(
                            settings.stickerX,
                            settings.stickerY,
                            settings.stickerSize,
                            settings.stickerRotation
                    )
                }
    }


    /**
     * Builds a rect with the texture's proportions, sized by the sticker's source radius, then
     * moves it so its centre is the origin. The rect is therefore in sticker-local coordinates,
     * and obtainSpriteMatrix places it. The caller recycles it.
     */
    @AnyThread
    protected fun obtainSpriteDestinationRect(
            transformation: Transformation): MultiRect {
        val spriteVector = obtainSpriteVector(transformation)
        val destinationRect = MultiRect.generateCenteredRect(
                spriteWidth,
                spriteHeight,
                spriteVector.sourceRadius,
                spriteVector.sourceRadius)

        destinationRect.offset(-destinationRect.centerX(), -destinationRect.centerY())

        spriteVector.recycle()
        return destinationRect
    }

    /**
     * Same rect as obtainSpriteDestinationRect, grown on each side by padding × source radius: a
     * radius of 500 with padding 0.1 adds 50.
     */
    protected fun obtainSpriteBackgroundDestinationRect(
            transformation: Transformation): MultiRect {
        val spriteVector = obtainSpriteVector(transformation)
        val destinationRect = MultiRect.generateCenteredRect(
                spriteWidth,
                spriteHeight,
                spriteVector.sourceRadius,
                spriteVector.sourceRadius)
        destinationRect.offset(-destinationRect.centerX(), -destinationRect.centerY())
        destinationRect.addMargin((settings.padding * spriteVector.sourceRadius).toFloat())

        spriteVector.recycle()
        return destinationRect
    }

    /**
     * Works in destination (screen) space: centres the rect at the origin, then translates,
     * optionally mirrors and optionally rotates it around the sticker centre. With withRotation
     * false the result is the axis-aligned box used for snapping guides.
     */
    @AnyThread
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val spriteVector = obtainSpriteVector(imageToScreenUITransformation)
        val destinationRect = MultiRect.generateCenteredRect(
                spriteWidth,
                spriteHeight,
                spriteVector.destinationRadius,
                spriteVector.destinationRadius)
        destinationRect.offset(-destinationRect.centerX(), -destinationRect.centerY())

        val transformation = Transformation.obtain()
        transformation.postTranslate(spriteVector.destinationPositionX, spriteVector.destinationPositionY)
        if (settings.isHorizontalFlipped) {
            transformation.postScale(-1f, 1f,
                    spriteVector.destinationPositionX, spriteVector.destinationPositionY)
        }
        if (withRotation) {
            transformation.postRotate(spriteVector.destinationRotation, spriteVector.destinationPositionX, spriteVector.destinationPositionY)
        }
        transformation.mapRect(destinationRect)
        transformation.recycle()
        spriteVector.recycle()
        return destinationRect
    }

    /**
     * Maps sticker-local coordinates to image coordinates. The flip and the rotation both pivot on
     * the translated centre, so neither moves the sticker's position.
     */
    @AnyThread
    protected fun obtainSpriteMatrix(): Transformation {
        val spriteVector = obtainSpriteVector(null)
        val transformation = Transformation.obtain()
        transformation.postTranslate(spriteVector.sourcePositionX, spriteVector.sourcePositionY)
        if (settings.isHorizontalFlipped) {
            transformation.postScale(-1f, 1f,
                    spriteVector.sourcePositionX, spriteVector.sourcePositionY)
        }
        transformation.postRotate(spriteVector.sourceRotation, spriteVector.sourcePositionX, spriteVector.sourcePositionY)
        spriteVector.recycle()
        return transformation
    }

    /**
     * Resets the cache and placement flags, so the next load ignores the size-difference check and
     * the first-position logic runs again.
     */
    override fun onRebound() {
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1L
        render()
    }

    @CallSuper
    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    @CallSuper
    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    /**
     * Handles three gesture phases: a checkpoint captures the starting state and decides between a
     * padding drag and a transform, a release resets snapping, and every other event applies the
     * change measured from the gesture start.
     */
    @CallSuper
    @MainThread
    fun onMotionEvent(event: TransformedMotionEvent) {
        val recycleMark = RecyclerMark.obtain()

        if (settings.isInEditMode) {
            // The screen transformation can change during a gesture, so all three vectors are
            // brought up to date on every event.
            updateUIElements()
            startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            startPadding.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            val rotatedStickerBounds = obtainSpriteScreenBounds()
            recycleMark.add(rotatedStickerBounds)
            val visibleGestureBounds = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(recycleMark))


            if (event.isCheckpoint) { // A new sticker gesture has started
                startPos.setRelativeSource(
                        settings.stickerX,
                        settings.stickerY,
                        settings.stickerSize,
                        settings.stickerRotation)
                //---------------------------------------- THE START
                // The start is the first point of the gesture
                // returning a checkpoint means, the motion event has a new first point.
                // it would also fire if the gesture (no matter how big) was canceled before and this is a new gesture
                //
                // * RESET SNAPPING HELPER
                // * DEFINE IF ITS A PADDING CHANGE MOTION


                val startVector = event.screenEvent
                        .obtainTransformDifference()
                recycleMark.add(startVector)
                // This start distance is passed to the rotation snapping below.
                val startStickerDist = startVector.distance


                // LET'S DEFINE THE MODE
                val boundingBoxTouchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                if (boundingBoxTouchedElement != null && boundingBoxTouchedElement.id == ScaleBackgroundBoundingBoxUIElement.ELEMENT_ADJUST_BACKGROUND) {
                    isPaddingAdjustmentMotion = true
                    // the fixed point in the the gesture is the centre point
                    startMotionWithFixedCenterPoint = true


                    val bbDragVector = boundingBoxUIElement.obtainLocalToWorldTransformedVector()
                    bbDragVector.setSource(boundingBoxTouchedElement.worldX, boundingBoxTouchedElement.worldY)

                    // get the position from the dragged handle element
                    startPadding.setDestination(bbDragVector.destinationPositionX, bbDragVector.destinationPositionY)
                    // Undoes the display division: padding relative to the smaller image side,
                    // divided by the factor, gives the thumb distance beyond the sticker border.
                    startPadding.relativeSourceRadiusShortSide = settings.paddingRelativeToImageSmallerSide / paddingThumbShorteningFactor
                    // add offset to the handle
                    startPadding.destinationRadius += startPos.destinationRadius

                    bbDragVector.recycle()
                } else {
                    isPaddingAdjustmentMotion = false
                    // Dragging an edge element keeps the centre fixed, so scaling happens around
                    // the sticker centre rather than the touch point.
                    startMotionWithFixedCenterPoint = boundingBoxTouchedElement is EdgeUIElement
                }


                if (startMotionWithFixedCenterPoint) {
                    // this flag saves coordinates of the current world position if the transformation changes
                    fixedCenterPointX = startPos.destinationPositionX
                    fixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }


                // Start Vector
                startPos.setDestination(
                        snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, visibleGestureBounds, rotatedStickerBounds),
                        snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, visibleGestureBounds, rotatedStickerBounds),
                        rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, startStickerDist))
                snappingHelper.reset()

            } else if (event.isRelease) {
                // reset snapping helper
                snappingHelper.reset()
            } else {
                if (startMotionWithFixedCenterPoint) {
                    // in case of motion stop and motion continue, it can happen that the old position is invalid
                    // So set a new center point here
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // Is it a padding adjustment gesture?
                if (isPaddingAdjustmentMotion) {
                    // Moves the handle distance by what orthogonalDistanceTo returns for the
                    // handle's start position, then removes the sticker radius and clamps at 0: a
                    // start radius of 300 (sticker 250 plus 50) moved by 20 gives 70.
                    val endDiff = event.screenEvent.obtainTransformDifference()

                    // calculate new distance
                    var distance = endDiff.orthogonalDistanceTo(
                            startPadding.destinationPositionX, startPadding.destinationPositionY)
                    distance += startPadding.destinationRadius
                    distance -= startPos.destinationRadius
                    formatPos.destinationRadius = distance.butMin(0f)
                    settings.paddingRelativeToImageSmallerSide =
                            formatPos.relativeSourceRadiusShortSide * paddingThumbShorteningFactor

                    endDiff.recycle()
                } else {
                    // Restarts from startPos on every event, so the whole transform difference
                    // since the gesture began is applied, not an increment.
                    formatPos.setDestination(
                            startPos.destinationPositionX,
                            startPos.destinationPositionY,
                            startPos.destinationRadius,
                            startPos.destinationRotation)

                    val transformDifference = event.screenEvent.obtainTransformDifference()
                    recycleMark.add(transformDifference)
                    formatPos.setDestinationPositionOffset(transformDifference.xDiff, transformDifference.yDiff)
                    formatPos.destinationRadius *= transformDifference.scale
                    formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                            formatPos.destinationRotation + transformDifference.angleDiff,
                            transformDifference.distance,
                            event.pointerCount > 1 || startMotionWithFixedCenterPoint)
                    formatPos.setDestinationPosition(
                            snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, visibleGestureBounds, rotatedStickerBounds),
                            snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, visibleGestureBounds, rotatedStickerBounds))
                    // Apply
                    settings.setPosition(
                            formatPos.relativeSourcePositionX,
                            formatPos.relativeSourcePositionY,
                            formatPos.sourceRotation,
                            formatPos.relativeSourceRadiusShortSide)

                    // Layers are moving under your fingers,
                    // so it is not possible to remove the applied offset.
                    // If you not add the applied offset to the start offset,
                    // you will get jumping because the moved layer is now away from your finger
                    if (snappingHelper.appliedOffsetX != 0f || snappingHelper.appliedOffsetY != 0f) {
                        startPos.setDestinationPositionOffset(
                                snappingHelper.appliedOffsetX,
                                snappingHelper.appliedOffsetY)
                    }
                }
            } // end else
        }
        recycleMark.recycle()

        render()
    }

    /**
     * A click counts only when it falls inside the sticker's hit area.
     */
    fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return isInBitmap(event)
    }


    override fun isRelativeToCrop(): Boolean {
        return false
    }


    /**
     * Maps the first pointer into sticker-local coordinates through the inverted sticker matrix
     * and tests it against the destination rect enlarged by 10 dp: at a density of 3 the area
     * grows by 30 on each side.
     */
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        val desRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
        // enlarge the touch area a little
        desRect.addMargin(10 * dm.density)
        val toLocalHelperArray = event.getPosition(0)
        val stickerUiMatrix = obtainSpriteMatrix()

        val invert = stickerUiMatrix.obtainInverted()
        invert.mapPoints(toLocalHelperArray)
        invert.recycle()

        val isInside = desRect.contains(toLocalHelperArray[0], toLocalHelperArray[1])
        desRect.recycle()

        return isInside
    }

    /**
     * Must run on the GL thread. The 1×1 texture is resized by renderTexture, and the first cache
     * load is started here.
     */
    fun glSetup() {
        glLayerRect = GlLayerRect()
        glInvertCutRect = GlLayerRect()
        glTexture = GlCanvasTexture(1, 1)
        glTexture.setBehave(GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE)

        glProgramSticker = GlProgramStickerDraw()
        glProgramSticker.setUseDynamicInput(true)
        glProgramInvertCut = GlProgramTextDesignColorCut()
        glClearScissor = GlClearScissor()

        loadBitmapCache()
    }

    /**
     * Builds every rect in the requested output space. The inverted background is drawn first,
     * scissored to the fit rect, and the sticker texture is drawn over it.
     */
    override fun onDrawLayer(requested: Requested) {
        val rm = RecyclerMark.obtain()

        val stickerGlMatrix = obtainSpriteMatrix()
        stickerGlMatrix.postConcat(requested.transformation)
        val cropRect = requested.region

        val fitRect = transformSettings.obtainFitRect(requested.transformation)
        rm.add(fitRect)

        // Shrunk by 1 on each side; this rect is used as the cut-out inside the padded background.
        val cutOutRect = obtainSpriteDestinationRect(requested.transformation)
                .addMargin(-1f)
        rm.add(cutOutRect)

        val paddingRect = obtainSpriteBackgroundDestinationRect(requested.transformation)
        rm.add(paddingRect)

        val destinationRect = obtainSpriteDestinationRect(requested.transformation)
        rm.add(destinationRect)

        glLayerRect.setShape(destinationRect, stickerGlMatrix, requested.region)
        glLayerRect.setBackgroundTexture(destinationRect, stickerGlMatrix, fitRect)

        glInvertCutRect.setShape(paddingRect, stickerGlMatrix, cropRect)
        glInvertCutRect.setBackgroundTexture(paddingRect, null, cutOutRect)

        // Passes the fit rect to the shader as fractions of the crop: a 1000×500 crop with the fit
        // centre at (500, 250) and a fit width of 800 gives 0.5, 0.5 and 0.8, with a line aspect
        // of 2.
        val outsideX = fitRect.centerX() / cropRect.width()
        val outsideY = fitRect.centerY() / cropRect.height()
        val outsideWidth = fitRect.width() / cropRect.width()
        val outsideHeight = fitRect.height() / cropRect.height()
        val outsideLineAspect = cropRect.width() / cropRect.height()
        if (settings.isInverted) {
            glClearScissor.set(fitRect, cropRect).enable()
            val color = settings.color
            glInvertCutRect.enable(glProgramInvertCut)
            // Android colour channels are 0–255, and the shader expects 0–1.
            glProgramInvertCut.setUniformBackground_color(
                    Color.red(color) / 255.0f,
                    Color.green(color) / 255.0f,
                    Color.blue(color) / 255.0f,
                    Color.alpha(color) / 255.0f
            )
            glInvertCutRect.draw()
            glInvertCutRect.disable()
            glClearScissor.disable()
        }

        // For final output the cache is requested at the size of this output's destination rect
        // before drawing; in preview it is requested afterwards at on-screen size. Loading is
        // asynchronous either way, and this draw uses whatever texture already exists.
        if (!requested.isPreviewMode) {
            val size = obtainSpriteDestinationRect(requested.transformation)
            loadBitmapCache((size.width() * size.height()).roundToLong())
            size.recycle()
        }
        glLayerRect.enable(glProgramSticker)
        glProgramSticker.setUniformImage(glTexture)
        glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
        glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
        glProgramSticker.setUniformOutsideLineAspect(outsideLineAspect)
        glProgramSticker.setUniformOutsideRangeRect(outsideX, outsideY, outsideWidth, outsideHeight)
        glLayerRect.draw()
        glLayerRect.disable()
        rm.recycle()
        if (requested.isPreviewMode) {
            loadBitmapCache()
        }
    }

    private fun distance(@Size(2) pos1: FloatArray, @Size(2) pos2: FloatArray): Float {
        val dx = pos1[X] - pos2[X]
        val dy = pos1[Y] - pos2[Y]
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Precondition: the rect must have a non-zero width and height, because the factor is computed
     * by integer division before toFloat. A 4000×3000 image gives 8000 / 3000 = 2; a 3000×1000
     * image gives 6.
     */
    fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        paddingThumbShorteningFactor = ((2 * maxOf(imageRect.width(), imageRect.height())) / Math.min(imageRect.width(), imageRect.height())).toFloat()
    }

    /**
     * Worker task that copies the current text and design from settings under the lock and renders
     * them into glTexture. onPostExecute runs even when rendering throws, so isCacheLoading is
     * always cleared.
     */
    private inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        private val lock = ReentrantLock()
        private lateinit var text: String
        private lateinit var textDesign: TextDesign

        @WorkerThread
        @Synchronized
        override fun run() {
            lock.lock()
            try {
                text = settings.text
                textDesign = settings.stickerConfig
                renderTexture()
                onPostExecute()
            } catch (e: Exception) {
                e.printStackTrace()
                onPostExecute()
            }

            lock.unlock()
        }

        private fun renderTexture() {
            val loadMaxPixelSize: Float = round(loadCachePixelSize * memoryScaleDown)

            // The layout is rebuilt only when a refresh asked for it or none exists yet; size
            // changes alone reuse the layout.
            if (needLayouting || !textDesignRenderer.hasLayout) {
                needLayouting = false
                textDesignRenderer.createLayout(textDesign, text, settings.seed)
            }
            val aspect = textDesignRenderer.calculateAspect()
            // Chooses width = sqrt(pixels × aspect) and height = width / aspect, so width × height
            // is about the budget: 40000 pixels at aspect 4 give 400×100.
            var canvasWidth = sqrt(loadMaxPixelSize.toDouble() * aspect).roundToInt().butMin(1)
            var canvasHeight = (canvasWidth / aspect).roundToInt()


            // Each side is limited to MAXIMUM_TEXTURE_SIZE while keeping the aspect: at aspect 4 a
            // width of 4000 becomes 2048×512.
            if (canvasWidth > MAXIMUM_TEXTURE_SIZE) {
                canvasWidth = MAXIMUM_TEXTURE_SIZE
                canvasHeight = (canvasWidth / aspect).roundToInt()
            }
            if (canvasHeight > MAXIMUM_TEXTURE_SIZE) {
                canvasHeight = MAXIMUM_TEXTURE_SIZE
                canvasWidth = (canvasHeight * aspect).roundToInt()
            }
            // For extreme aspects one side can round to 0; the texture is then left unchanged.
            if (canvasWidth < 1 || canvasHeight < 1) {
                return // do Nothing
            }
            glTexture.setSize(canvasWidth, canvasHeight)
            // lockCanvas returns null until the texture has been set up on the GL thread.
            val canvas: Canvas? = glTexture.lockCanvas()

            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // The sprite size is recorded before drawing, so the destination rects match this
                // texture.
                setSourceSize(canvasWidth, canvasHeight)
                textDesignRenderer.drawToCanvas(canvas, canvasWidth, settings.color, settings.isInverted)
                glTexture.unlock()
            } else {
                Log.i("PESDK", "Draw on GlCanvasTexture ignored, because it is not ready. " +
                        "Please setBehave() from openGL context before draw to it")
            }
        }

        /**
         * Clears the loading flag first, so the refresh that setImageDimensionTask may replay can
         * queue a new load.
         */
        internal fun onPostExecute() {
            isCacheLoading = false
            setImageDimensionTask.invoke()
            render()
        }
    }

    /**
     * Sizes the cache request to the area of the padded sticker rect on screen.
     */
    @AnyThread
    protected fun loadBitmapCache() {
        if (!isCacheLoading && imageRect.width() > 0 && imageRect.height() > 0) {
            val size = obtainSpriteBackgroundDestinationRect(imageToScreenUITransformation)
            loadBitmapCache((size.width() * size.height()).roundToLong())
            size.recycle()
        }
    }

    /**
     * Clamps the request to at least CACHE_THRESHOLD, at most the screen pixel count (2,073,600
     * for 1080×1920) and at most maxCachePixelSize. A new load is queued only when no cache exists
     * or the request differs from the last one by at least the threshold.
     */
    @AnyThread
    protected fun loadBitmapCache(pixelSize: Long) {
        var pixelSizeLocal = pixelSize
        if (pixelSizeLocal < CACHE_THRESHOLD) {
            pixelSizeLocal = CACHE_THRESHOLD.toLong()
        }
        if (pixelSizeLocal > screenHeight * screenWidth) {
            pixelSizeLocal = (screenHeight * screenWidth).toLong()
        }
        if (pixelSizeLocal > maxCachePixelSize) {
            pixelSizeLocal = maxCachePixelSize
        }
        if (isCacheLoading) {
            return
        }
        // The threshold is the pixel growth from adding a 1-pixel border around the texture, 2w +
        // 2h + 4, with CACHE_THRESHOLD as its floor: a 512×256 texture gives 1540, which is raised
        // to 16384.
        var threshold = (glTexture.textureHeight + 2) * (glTexture.textureWidth + 2) - glTexture.textureHeight * glTexture.textureWidth

        if (threshold < CACHE_THRESHOLD)
            threshold = CACHE_THRESHOLD
        if (cachePixelSize < 0 || Math.abs(pixelSizeLocal - cachePixelSize) >= threshold) {

            isCacheLoading = true
            // Both values are written before the task is queued, so the worker reads the new size.
            loadCachePixelSize = pixelSizeLocal
            cachePixelSize = loadCachePixelSize
            ThreadUtils.getWorker().addTask(
                    loadPictureCacheTask)
        }
    }

    /**
     * Draws the whole design at the width of fullRange, shifted to fullRange's origin; save and
     * restore keep the translation from reaching the caller's canvas.
     */
    @WorkerThread
    fun drawStickerSlice(canvas: Canvas, region: RectF, fullRange: RectF) {
        canvas.save()
        canvas.translate(fullRange.left, fullRange.top)
        textDesignRenderer.drawToCanvas(canvas, fullRange.width(), settings.color, settings.isInverted)
        canvas.restore()
    }

    @CallSuper
    override fun onStateChangeEvent(event: String) {
        // Events that change the rendered content call refresh to rebuild the layout and texture;
        // events that only move or restyle the sticker on screen call render; a reverted state
        // does both.
        when (event) {
            "TextDesignLayerSettings.EDIT_MODE" -> render()
            "TextDesignLayerSettings.POSITION" -> render()
            "TextDesignLayerSettings.STATE_REVERTED" -> {
                refresh()
                render()
            }
            "TextDesignLayerSettings.PADDING" -> render()
            "TextDesignLayerSettings.PLACEMENT_INVALID" -> render()
            "TextDesignLayerSettings.COLOR_FILTER" -> render()
            "TextDesignLayerSettings.TEXT",
            "TextDesignLayerSettings.CONFIG",
            "TextDesignLayerSettings.COLOR",
            "TextDesignLayerSettings.INVERT",
            "TextDesignLayerSettings.SEED" -> refresh()
        }
    }

    /**
     * Marks the layout as stale. If a load is running, the refresh is deferred through
     * wantRefresh; otherwise cachePixelSize = -1 makes loadBitmapCache skip its size-difference
     * check.
     */
    protected fun refresh() {
        needLayouting = true
        if (isCacheLoading) {
            wantRefresh = true
            return
        }
        cachePixelSize = -1L
        loadBitmapCache()
    }

    /**
     * Invoked after every cache load: places the sticker if needed, then replays a refresh that
     * was deferred while the load ran.
     */
    private val setImageDimensionTask = object : ThreadUtils.MainThreadRunnable() {

        override fun run() {
            setImageDimensions()
            if (wantRefresh) {
                wantRefresh = false
                refresh()
            }
        }

    }

    companion object {
        private const val X = 0
        private const val Y = 1
        /**
         * Largest texture side, in pixels, that renderTexture allows.
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048

        // This is the minimum value the pixel buffer can be
        private const val CACHE_THRESHOLD = 128 * 128

        /**
         * RGBA channels already scaled to 0–1 for the shader's outside line colour.
         */
        @JvmField
        var OUTSIDE_COLOR_RGBA = floatArrayOf(24 / 255.0f, 24 / 255.0f, 24 / 255.0f, 255 / 255.0f)


        @JvmField
        var PADDING_THUMB_OFFSET_IN_DP = 5f

        /**
         * SnappingHelper reads this and SNAP_PADDING only in the constructor, so changes take
         * effect only for layers created afterwards.
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        @JvmStatic
        var SNAP_PADDING = 0.05f // 5%


        /**
         * Sorted snap list for rotation
         * 0 .. 360 degree
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        /**
         * Sorted snap list for rotation
         * 0 .. 360 degree
         */
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(
                0f,
                45f,
                90f,
                135f,
                180f,
                225f,
                270f,
                315f,
                360f)

        /**
         * Sorted snap list for rotation
         * 0 .. 360 degree
         */
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }

    /**
     * Assigns every non-lateinit field before init() runs, because init() reads dm and uiPaint and
     * calls render(). setWillDrawUi(true) enables onDrawUI.
     */
    init {
        renderTaskID = "StickerRenderer" + System.identityHashCode(this)
        uiPaint = Paint()

        memoryScaleDown = 1f
        cachePixelSize = -1
        loadCachePixelSize = -1
        maxCachePixelSize = Long.MAX_VALUE

        imageRect = Rect()
        dm = resources.displayMetrics

        startPos = TransformedVector()
        formatPos = TransformedVector()
        startPadding = TransformedVector()
        loadPictureCacheTask = LoadPictureCacheTask()
        snappingHelper = SnappingHelper(SNAP_RANGE_IN_DP, SNAP_PADDING, SORTED_ROTATION_SNAP_POINTS)
        // The shortening factor keeps this value until setImageRect recomputes it from the image.
        boundingBoxUIElement = ScaleBackgroundBoundingBoxUIElement(R.drawable.imgly_icon_text_design_padding_thumb)
        paddingThumbShorteningFactor = 2f

        textDesignRenderer = TextDesignRenderer(stateHandler)

        transformSettings = settings.getSettingsModel(TransformSettings::class.java)

        setWillDrawUi(true)
        init()
    }
}
