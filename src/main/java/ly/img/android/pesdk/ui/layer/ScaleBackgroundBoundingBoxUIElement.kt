/*
 * Draws and hit-tests the edit frame of a sticker. The caller sets the frame's centre, size and
 * rotation in world space, plus the world-to-screen worldTransformation. Both draw and
 * getTouchedElement first place the corner handles and the two background thumbs in world space,
 * then map them to the screen. Density and the thumb drawable come from StateHandler.appContext,
 * so a StateHandler must exist before construction.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.support.annotation.DrawableRes
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.hypot

// The edit frame around a sticker, placed in world (image) space and drawn through worldTransformation.
class ScaleBackgroundBoundingBoxUIElement(@DrawableRes thumbDrawableRes: Int) {
    /**
     * When null, world positions are drawn and hit-tested as screen positions unchanged.
     */
    var worldTransformation: Transformation? = null
    /**
     * In degrees, applied by Matrix.postRotate around the frame's centre.
     */
    var rotation = 0f
    private var x = 0f
    private var y = 0f
    private var width = 0f
    private var height = 0f
    /**
     * How far the thumbs sit beyond the frame's sides, as a multiple of its longer side.
     */
    private var relativeBackgroundSize = 0f
    private var thumbsEnabled = false
    private var frameColor = DEFAULT_COLOR
    private val density = StateHandler.appContext.resources.displayMetrics.density
    /**
     * A resource that yields no drawable fails here with a NullPointerException.
     */
    private val thumbDrawable = StateHandler.appContext.getDrawable(thumbDrawableRes)!!
    /**
     * Ids 0 to 3 follow corners(): top-left, top-right, bottom-right, bottom-left before rotation.
     */
    private val edges = List(4) { EdgeUIElement(it) }
    /**
     * Both thumbs share one id, so a caller cannot tell them apart by id.
     */
    private val thumbs = List(2) { UIElement(ELEMENT_ADJUST_BACKGROUND) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setPos(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
    }

    fun setEnableBackgroundAdjustThumbs(enabled: Boolean) {
        thumbsEnabled = enabled
    }

    fun setRelativeBackgroundSize(size: Float) {
        relativeBackgroundSize = size
    }

    // Black or white, whichever stands out against the colour.
    fun makeContrastTo(color: Int) {
        // Pure yellow has a luminance of about 0.93 and gets black; pure blue, about 0.07, gets
        // white.
        frameColor = if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE
    }

    fun resetContrast() {
        frameColor = DEFAULT_COLOR
    }

    // Frame corners in local space, around the centre, in world units.
    private fun corners() = floatArrayOf(-width / 2, -height / 2, width / 2, -height / 2, width / 2, height / 2, -width / 2, height / 2)

    private fun localToWorld() = Matrix().apply {
        // Rotating before translating turns the frame about its own centre. The other order would
        // swing it around the world origin.
        postRotate(rotation)
        postTranslate(x, y)
    }

    // Puts the handles at the frame's corners and the thumbs beyond its left and right sides.
    private fun placeHandles() {
        // At x 100, y 50, size 40 x 20 and no rotation, the corners land at (80, 40), (120, 40),
        // (120, 60) and (80, 60).
        val world = corners().also { localToWorld().mapPoints(it) }
        edges.forEachIndexed { i, edge ->
            edge.worldX = world[i * 2]
            edge.worldY = world[i * 2 + 1]
        }
        // With width 40, height 20 and relative size 0.5 the offset is 20 + 0.5 x 40 = 40, so
        // unrotated thumbs around x 100 sit at x 60 and x 140.
        val offset = width / 2 + relativeBackgroundSize * maxOf(width, height)
        val thumbPositions = floatArrayOf(-offset, 0f, offset, 0f).also { localToWorld().mapPoints(it) }
        thumbs.forEachIndexed { i, thumb ->
            thumb.worldX = thumbPositions[i * 2]
            thumb.worldY = thumbPositions[i * 2 + 1]
        }
    }

    /**
     * Returns a new array, so the handle's stored world position stays unchanged.
     */
    private fun screenPosition(element: UIElement) = floatArrayOf(element.worldX, element.worldY).also { worldTransformation?.mapPoints(it) }

    fun draw(canvas: Canvas) {
        placeHandles()
        // The edge handles are the frame's corners, in order.
        val frame = edges.map { screenPosition(it) }
        paint.color = frameColor
        paint.style = Paint.Style.STROKE
        // A 2 dp outline, for example 5.5 px at density 2.75.
        paint.strokeWidth = 2 * density
        canvas.drawPath(Path().apply {
            moveTo(frame[0][0], frame[0][1])
            for (i in 1..3) lineTo(frame[i][0], frame[i][1])
            close()
        }, paint)
        paint.style = Paint.Style.FILL
        for (position in frame) {
            // Each corner gets a filled dot of 8 dp radius in the frame colour.
            canvas.drawCircle(position[0], position[1], HANDLE_RADIUS_IN_DP * density, paint)
        }
        if (thumbsEnabled) {
            // Truncated to whole pixels: at density 2.75 the thumb drawable gets a 44 px square,
            // and its centre is truncated too.
            val half = (HANDLE_RADIUS_IN_DP * density).toInt()
            for (thumb in thumbs) {
                val position = screenPosition(thumb)
                thumbDrawable.setBounds(position[0].toInt() - half, position[1].toInt() - half, position[0].toInt() + half, position[1].toInt() + half)
                thumbDrawable.draw(canvas)
            }
        }
    }

    // The handle within touch range of the screen position, thumbs first, or null.
    fun getTouchedElement(screenPosition: FloatArray): UIElement? {
        placeHandles()
        // Thumbs are tested first, so where a thumb and a corner are both in range the thumb wins.
        return (if (thumbsEnabled) thumbs + edges else edges).firstOrNull {
            val position = screenPosition(it)
            // The test is inclusive: a distance of exactly 24 dp, 48 px at density 2, still counts
            // as a touch.
            hypot(position[0] - screenPosition[0], position[1] - screenPosition[1]) <= TOUCH_RADIUS_IN_DP * density
        }
    }

    fun obtainLocalToWorldTransformedVector(): TransformedVector = TransformedVector.obtain().apply {
        updateTransformation(worldTransformation)
    }

    companion object {
        /**
         * Public so callers can recognise a touched thumb by its id.
         */
        const val ELEMENT_ADJUST_BACKGROUND = 10
        private const val DEFAULT_COLOR = Color.WHITE
        private const val HANDLE_RADIUS_IN_DP = 8f
        private const val TOUCH_RADIUS_IN_DP = 24f
    }
}
