/*
 * Keeps a point, radius and rotation in source coordinates and derives their destination values
 * through its own Transformation each time they are read. Setting a destination value maps it back
 * through the inverse into source coordinates. Relative values divide or multiply by the image
 * size passed to updateTransformation: positions per axis, and the radius by the shorter side.
 * Instances come from a pool through obtain(), which resets every field, and go back through
 * recycle().
 */
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import ly.img.android.pesdk.backend.model.chunk.Transformation
import kotlin.math.atan2
import kotlin.math.min

// A position, radius and rotation in source (image) space, seen in destination space through a transformation.
class TransformedVector : Recyclable {
    private val transformation = Transformation()
    private var imageWidth = 0
    private var imageHeight = 0

    var sourcePositionX = 0f
        private set
    var sourcePositionY = 0f
        private set
    var sourceRadius = 0f
    var sourceRotation = 0f
        private set
    val sourceWidth: Float
        get() = sourceRadius

    val relativeSourcePositionX: Float
        get() = sourcePositionX / imageWidth
    val relativeSourcePositionY: Float
        get() = sourcePositionY / imageHeight
    var relativeSourceRadiusShortSide: Float
        get() = sourceRadius / min(imageWidth, imageHeight)
        set(value) {
            // For example, on a 1200 x 800 image a relative radius of 0.5 gives a source radius of
            // 0.5 × 800 = 400.
            sourceRadius = value * min(imageWidth, imageHeight)
        }

    val destinationPositionX: Float
        get() = destinationPosition()[0]
    val destinationPositionY: Float
        get() = destinationPosition()[1]
    var destinationRadius: Float
        get() = transformation.mapRadius(sourceRadius)
        set(value) {
            // Passes the current destination position and rotation back in, so only the radius
            // changes.
            setDestination(destinationPositionX, destinationPositionY, value)
        }
    var destinationRotation: Float
        get() = sourceRotation + angle()
        set(value) {
            sourceRotation = value - angle()
        }

    fun updateTransformation(t: Transformation?, imageWidth: Int, imageHeight: Int) {
        this.imageWidth = imageWidth
        this.imageHeight = imageHeight
        updateTransformation(t)
    }

    fun updateTransformation(t: Transformation?) {
        transformation.set(t)
    }

    fun setSource(x: Float, y: Float) {
        sourcePositionX = x
        sourcePositionY = y
    }

    fun setRelativeSource(x: Float, y: Float, radius: Float, rotation: Float = 0f) {
        setSource(x * imageWidth, y * imageHeight)
        relativeSourceRadiusShortSide = radius
        sourceRotation = rotation
    }

    /**
     * The default arguments read the current destination radius and rotation before the source is
     * changed.
     */
    fun setDestination(x: Float, y: Float, radius: Float = destinationRadius, rotation: Float = destinationRotation) {
        val inverted = transformation.obtainInverted()
        val position = floatArrayOf(x, y)
        inverted.mapPoints(position)
        setSource(position[0], position[1])
        sourceRadius = inverted.mapRadius(radius)
        inverted.recycle()
        // Rotation is applied last, through destinationRotation, which subtracts angle() to store
        // it in source terms.
        destinationRotation = rotation
    }

    fun setDestinationPosition(x: Float, y: Float) = setDestination(x, y)

    fun setDestinationPositionOffset(dx: Float, dy: Float) = setDestination(destinationPositionX + dx, destinationPositionY + dy)

    private fun destinationPosition() = floatArrayOf(sourcePositionX, sourcePositionY).also { transformation.mapPoints(it) }

    private fun angle(): Float {
        val values = FloatArray(9)
        transformation.getValues(values)
        // In the row-major values of a rotation by θ with scale s, values[0] is s·cos θ and
        // values[3] is s·sin θ. atan2 therefore returns θ whatever the scale, for example 90 when
        // values[0] is 0 and values[3] is positive.
        return Math.toDegrees(atan2(values[3], values[0]).toDouble()).toFloat()
    }

    override fun recycle() = pool.recycle(this)

    companion object {
        private val pool = RecyclerPool { TransformedVector() }

        @JvmStatic
        fun obtain(): TransformedVector = pool.obtain().apply {
            // Resets every field so that a reused instance carries nothing over from its previous
            // use.
            updateTransformation(null, 0, 0)
            setSource(0f, 0f)
            sourceRadius = 0f
            sourceRotation = 0f
        }
    }
}
