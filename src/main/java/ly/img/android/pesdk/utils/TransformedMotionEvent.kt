/*
 * Turns MotionEvents into pointer positions in the space given by the inverse of the caller's
 * image-to-screen matrix, and builds pooled TransformDifference objects holding move, scale and
 * rotation since the gesture's reference point. update() must run for each event before anything
 * is read; it stores raw screen coordinates in a Gesture that screenEvent shares, mapped there
 * through an identity matrix. The reference is reset on ACTION_DOWN or a change of pointer count,
 * which also clears any fixed centre. orthogonalDistanceTo projects pointer 0's movement onto a
 * direction from that centre.
 */
package ly.img.android.pesdk.utils

import android.graphics.Matrix
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.RecyclerPool
import kotlin.math.atan2
import kotlin.math.hypot

// The editor's motion events in image space; screenEvent shows the same pointers in screen space.
class TransformedMotionEvent private constructor(private val gesture: Gesture, private val screenToLocal: Matrix) {

    constructor() : this(Gesture(), Matrix())

    // Pointer positions in screen space: now, at the gesture's start, and the fixed centre, if any.
    private class Gesture {
        var now = FloatArray(0)
        var start = FloatArray(0)
        var fixedCenter: FloatArray? = null
        var isCheckpoint = false
        var isRelease = false
    }

    val screenEvent: TransformedMotionEvent by lazy { TransformedMotionEvent(gesture, Matrix()) }
    val pointerCount: Int
        get() = gesture.now.size / 2
    val isCheckpoint: Boolean
        get() = gesture.isCheckpoint
    val isRelease: Boolean
        get() = gesture.isRelease

    fun update(event: MotionEvent, imageToScreen: Matrix) {
        imageToScreen.invert(screenToLocal)
        // The array interleaves x and y, so two pointers give [x0, y0, x1, y1].
        gesture.now = FloatArray(event.pointerCount * 2) { if (it % 2 == 0) event.getX(it / 2) else event.getY(it / 2) }
        gesture.isRelease = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL
        // When a second finger lands, the sizes differ and start becomes now, so later differences
        // only ever compare arrays of equal length.
        gesture.isCheckpoint = event.actionMasked == MotionEvent.ACTION_DOWN || gesture.now.size != gesture.start.size
        if (gesture.isCheckpoint) {
            gesture.start = gesture.now
            gesture.fixedCenter = null
        }
    }

    /**
     * The range is copied because local() maps in place and must not overwrite the stored screen
     * coordinates.
     */
    fun getPosition(index: Int): FloatArray = local(gesture.now.copyOfRange(index * 2, index * 2 + 2))

    fun setFixedCenterPoint(x: Float, y: Float) {
        val localToScreen = Matrix()
        // The centre arrives in local space but is stored in screen space like the pointers, so it
        // is mapped back through the inverse of screenToLocal.
        screenToLocal.invert(localToScreen)
        gesture.fixedCenter = floatArrayOf(x, y).also { localToScreen.mapPoints(it) }
    }

    fun obtainTransformDifference(): TransformDifference = TransformDifference.pool.obtain().apply {
        // Each array is copied before it is mapped, for the same reason as in getPosition.
        val start = local(gesture.start.copyOf())
        val now = local(gesture.now.copyOf())
        val center = gesture.fixedCenter?.let { local(it.copyOf()) }
        startPosition = start.copyOf(2)
        nowPosition = now.copyOf(2)
        fixedCenter = center
        // Scale and rotation between two points: pointers 0 and 1, or pointer 0 and the fixed centre.
        val startPair = center?.plus(start.copyOf(2)) ?: start.takeIf { it.size >= 4 }
        val nowPair = center?.plus(now.copyOf(2)) ?: now.takeIf { it.size >= 4 }
        if (startPair != null && nowPair != null) {
            distance = hypot(nowPair[2] - nowPair[0], nowPair[3] - nowPair[1])
            // For example, pointers 120 apart at the start and 180 apart now give scale 180 / 120
            // = 1.5.
            scale = distance / hypot(startPair[2] - startPair[0], startPair[3] - startPair[1])
            angleDiff = angleOf(nowPair) - angleOf(startPair)
        } else {
            distance = 0f
            scale = 1f
            angleDiff = 0f
        }
        // With a fixed centre the gesture counts only as scale and rotation, so no translation is
        // reported.
        if (center != null || start.isEmpty()) {
            xDiff = 0f
            yDiff = 0f
        } else {
            // The average covers at most the first two pointers. Moves of (+10, 0) and (+30, 0)
            // give xDiff 20.
            val points = minOf(now.size, 4) / 2
            xDiff = (0 until points).sumOf { (now[it * 2] - start[it * 2]).toDouble() }.toFloat() / points
            yDiff = (0 until points).sumOf { (now[it * 2 + 1] - start[it * 2 + 1]).toDouble() }.toFloat() / points
        }
    }

    private fun local(points: FloatArray) = points.also { screenToLocal.mapPoints(it) }

    private fun angleOf(pair: FloatArray) = Math.toDegrees(atan2(pair[3] - pair[1], pair[2] - pair[0]).toDouble()).toFloat()

    // The change of a gesture since its start.
    class TransformDifference : Recyclable {
        var xDiff = 0f
        var yDiff = 0f
        var scale = 1f
        var angleDiff = 0f
        var distance = 0f
        internal var startPosition = FloatArray(2)
        internal var nowPosition = FloatArray(2)
        internal var fixedCenter: FloatArray? = null

        // Returns this object to the shared pool, so the caller must not use it after recycling.
        override fun recycle() = pool.recycle(this)

        internal companion object {
            val pool = RecyclerPool { TransformDifference() }
        }
    }
}

// How far pointer 0 has moved since the start along the direction from the fixed centre to (x, y), outward positive.
fun TransformedMotionEvent.TransformDifference.orthogonalDistanceTo(x: Float, y: Float): Float {
    // With no fixed centre the start position serves as the origin. The dot product of pointer 0's
    // displacement with the origin-to-(x, y) vector, divided by that vector's length, gives the
    // signed projection. For example, origin (0, 0), target (10, 0) and a move of (3, 4) give 3.
    val center = fixedCenter ?: startPosition
    val length = hypot(x - center[0], y - center[1])
    return if (length == 0f) 0f else ((nowPosition[0] - startPosition[0]) * (x - center[0]) + (nowPosition[1] - startPosition[1]) * (y - center[1])) / length
}
