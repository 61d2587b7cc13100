/*
 * A pooled Matrix: obtain gives an identity matrix, and obtainInverted writes this matrix's
 * inverse into a freshly obtained one.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix

class Transformation : Matrix(), Recyclable {
    fun obtainInverted(): Transformation = obtain().also { invert(it) }

    override fun recycle() = pool.recycle(this)

    companion object {
        private val pool = RecyclerPool { Transformation() }

        @JvmStatic
        fun obtain(): Transformation = pool.obtain().apply { reset() }
    }
}
