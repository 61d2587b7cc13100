// Stand-in for the GL renderer: keeps the last background colour the program was handed, for tests to read.
package ly.img.android.pesdk.backend.opengl.programs

class GlProgramTextDesignColorCut {
    @Suppress("FunctionName")
    fun setUniformBackground_color(red: Float, green: Float, blue: Float, alpha: Float) {
        backgroundColor = floatArrayOf(red, green, blue, alpha)
    }

    companion object {
        var backgroundColor = FloatArray(4)
    }
}
