// Stand-in for the GL renderer: keeps what the last draw was handed, for tests to read.
package ly.img.android.opengl.canvas

import android.graphics.Matrix
import android.graphics.RectF

class GlLayerRect {
    private val shape = RectF()
    private val matrix = Matrix()
    private var program: Any? = null

    fun setShape(shape: RectF, matrix: Matrix?, region: RectF) {
        this.shape.set(shape)
        this.matrix.set(matrix)
    }

    fun setBackgroundTexture(rect: RectF, matrix: Matrix?, textureRect: RectF) {}

    fun enable(program: Any) {
        this.program = program
    }

    fun draw() {
        lastShape.set(shape)
        lastMatrix.set(matrix)
        lastProgram = program
    }

    fun disable() {
        program = null
    }

    companion object {
        val lastShape = RectF()
        val lastMatrix = Matrix()
        var lastProgram: Any? = null
    }
}
