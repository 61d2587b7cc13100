/*
 * A pooled RectF. The obtain functions hand out a cleared rect, a copy of another rect, or a rect
 * also added to a RecyclerMark so it is recycled with the mark. After recycle puts it back in the
 * shared pool, the caller must stop using it.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

class MultiRect : RectF(), Recyclable {
    // Setting a side length keeps left and top.
    var width: Float
        get() = width()
        set(value) {
            right = left + value
        }
    var height: Float
        get() = height()
        set(value) {
            bottom = top + value
        }
    /**
     * A zero height gives an infinite or NaN ratio rather than an error.
     */
    val aspect: Double
        get() = width.toDouble() / height

    fun addMargin(margin: Float): MultiRect {
        // A negative inset grows every side: a 10 x 10 rect with margin 2 becomes 14 x 14.
        inset(-margin, -margin)
        return this
    }

    override fun recycle() = pool.recycle(this)

    companion object {
        private val pool = RecyclerPool { MultiRect() }

        @JvmStatic
        fun obtain(): MultiRect = pool.obtain().apply { setEmpty() }

        @JvmStatic
        fun obtain(rect: RectF): MultiRect = obtain().apply { set(rect) }

        @JvmStatic
        fun obtainIn(mark: RecyclerMark): MultiRect = obtain().also { mark.add(it) }

        // The w:h aspect fitted inside the container and centred in it; an unknown size counts as square.
        @JvmStatic
        fun generateCenteredRect(w: Int, h: Int, containerWidth: Float, containerHeight: Float): MultiRect {
            // For 200 x 100 in a 300 x 300 container: aspect 2, width min(300, 600) = 300, height
            // 150, giving (0, 75, 300, 225).
            val aspect = if (w > 0 && h > 0) w.toFloat() / h else 1f
            val width = minOf(containerWidth, containerHeight * aspect)
            val height = width / aspect
            return obtain().apply {
                set((containerWidth - width) / 2, (containerHeight - height) / 2, (containerWidth + width) / 2, (containerHeight + height) / 2)
            }
        }
    }
}
