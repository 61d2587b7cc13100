package ly.img.android.pesdk.backend.model.state.layer

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.pesdk.utils.TransformedVector
import kotlin.math.abs

// Sticky snapping in screen space: a snap target takes a zone of 2 x snap range in the snap system, so the finger
// travels through the zone while the sticker stays on the target.
class SnappingHelper(snapRangeInDp: Float, private val snapPadding: Float, private val rotationSnapPoints: FloatArray) {
    /**
     * The range in pixels, from dp by the system density.
     */
    private val snapRange = snapRangeInDp * Resources.getSystem().displayMetrics.density
    private var xAxis = Axis()
    private var yAxis = Axis()
    private val guidePaint = Paint().apply {
        color = 0xFF00E5FF.toInt()
        // Guide lines are a fifth of the snap range thick.
        strokeWidth = snapRange / 5
    }

    val appliedOffsetX: Float
        get() = xAxis.appliedOffset
    val appliedOffsetY: Float
        get() = yAxis.appliedOffset

    // For the sticker centre: the region's centre, and its padded edges less the sticker's half size.
    private fun targets(start: Float, end: Float, halfSize: Float): FloatArray {
        // For a region 0..1000, snapPadding 0.05 and halfSize 100, the targets are 150, 500 and
        // 850.
        val padding = (end - start) * snapPadding
        // Zones are counted by index, so the targets must be in order; a large half size can move
        // an edge target past the centre.
        return floatArrayOf(start + padding + halfSize, (start + end) / 2, end - padding - halfSize).sortedArray()
    }

    private fun xTargets(visibleRegion: RectF, stickerBounds: RectF) = targets(visibleRegion.left, visibleRegion.right, stickerBounds.width() / 2)

    private fun yTargets(visibleRegion: RectF, stickerBounds: RectF) = targets(visibleRegion.top, visibleRegion.bottom, stickerBounds.height() / 2)

    fun mapXToSnapSystem(x: Float, visibleRegion: RectF, stickerBounds: RectF) = toSnapSystem(x, xTargets(visibleRegion, stickerBounds))

    fun mapYToSnapSystem(y: Float, visibleRegion: RectF, stickerBounds: RectF) = toSnapSystem(y, yTargets(visibleRegion, stickerBounds))

    fun mapXFromSnapSystem(x: Float, visibleRegion: RectF, stickerBounds: RectF) = xAxis.fromSnapSystem(x, xTargets(visibleRegion, stickerBounds))

    fun mapYFromSnapSystem(y: Float, visibleRegion: RectF, stickerBounds: RectF) = yAxis.fromSnapSystem(y, yTargets(visibleRegion, stickerBounds))

    fun reset() {
        // Fresh axes drop the last targets, so the next gesture has no offset to carry over.
        xAxis = Axis()
        yAxis = Axis()
    }

    // Angles take no zones, as their size follows the pointer distance, which changes within a gesture: a rotation
    // within the range of a snap point stays on it until the finger has left the range.
    fun mapRotationToSnapSystem(rotation: Float, distance: Float) = rotation

    fun mapRotationFromSnapSystem(rotation: Float, distance: Float, enabled: Boolean): Float {
        if (!enabled || distance <= 0) {
            return rotation
        }
        // The angle whose arc at the pointer distance is snapRange: 30 px at a distance of 300 is
        // 0.1 rad, about 5.73 degrees.
        val range = Math.toDegrees((snapRange / distance).toDouble())
        // Whole turns below the rotation: 370.5 gives 360, and -10 gives -360, so -10 is checked
        // as 350.
        val turns = Math.floorDiv(rotation.toInt(), 360) * 360f
        // The first snap point in range wins, and the result keeps the rotation's whole turns.
        return rotationSnapPoints.firstOrNull { abs(rotation - turns - it) <= range }?.plus(turns) ?: rotation
    }

    // On a target, the value takes the middle of its zone.
    private fun toSnapSystem(value: Float, targets: FloatArray) = value + targets.sumOf {
        // With targets 100, 500, 900 and a range of 10, the value 300 maps to 320, and 100 maps to
        // 110, the middle of its zone.
        if (abs(value - it) < ON_TARGET) snapRange.toDouble() else if (value > it) 2.0 * snapRange else 0.0
    }.toFloat()

    // The zone of target i lies at target + 2 x range x i .. + 2 x range in the snap system.
    private fun zoneTarget(value: Float, targets: FloatArray) =
            targets.withIndex().firstOrNull { (i, target) -> value - target - 2 * snapRange * i in 0f..2 * snapRange }?.value

    /**
     * From 320 with the targets above, only the zone of 100 lies below, so 20 comes off and 300
     * comes back.
     */
    private fun zonesBelow(value: Float, targets: FloatArray) =
            targets.withIndex().count { (i, target) -> value > target + 2 * snapRange * (i + 1) } * 2 * snapRange

    private inner class Axis {
        private var lastTargets: FloatArray? = null
        var appliedOffset = 0f

        // Targets that moved across the value (the sticker's size changed) would make it jump: the value keeps the
        // last targets' zones, and appliedOffset tells the caller to move its start by the difference.
        fun fromSnapSystem(value: Float, targets: FloatArray): Float {
            val last = lastTargets ?: targets
            // Updated on every call, so appliedOffset only covers the change since the previous
            // call.
            lastTargets = targets
            val target = zoneTarget(value, targets)
            // Inside a zone the value is pinned to its target, so there is nothing to offset.
            appliedOffset = if (target != null) 0f else zonesBelow(value, targets) - zonesBelow(value, last)
            return target ?: (value - zonesBelow(value, last))
        }
    }

    fun drawSnappingGuides(canvas: Canvas, stickerVector: TransformedVector, stickerBounds: RectF, rotatedStickerBounds: RectF, visibleRegion: RectF) {
        // A guide is drawn where the centre or a rotated edge lies within half a pixel of the
        // region's centre or padded edge, as the snap targets put them.
        val padX = visibleRegion.width() * snapPadding
        val padY = visibleRegion.height() * snapPadding
        // Pairs of a guide and the sticker's value that sits on it.
        floatArrayOf(visibleRegion.centerX(), stickerVector.destinationPositionX, visibleRegion.left + padX, rotatedStickerBounds.left,
                visibleRegion.right - padX, rotatedStickerBounds.right).asList().chunked(2).filter { (guide, value) -> abs(guide - value) < 0.5f }
                .forEach { (x) -> canvas.drawLine(x, visibleRegion.top, x, visibleRegion.bottom, guidePaint) }
        floatArrayOf(visibleRegion.centerY(), stickerVector.destinationPositionY, visibleRegion.top + padY, rotatedStickerBounds.top,
                visibleRegion.bottom - padY, rotatedStickerBounds.bottom).asList().chunked(2).filter { (guide, value) -> abs(guide - value) < 0.5f }
                .forEach { (y) -> canvas.drawLine(visibleRegion.left, y, visibleRegion.right, y, guidePaint) }
    }

    private companion object {
        /**
         * Tolerance for a value that came back from a zone as exactly its target.
         */
        const val ON_TARGET = 0.01f
    }
}
