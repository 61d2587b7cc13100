// Stand-in for the GL renderer: keeps the last values the program was handed, for tests to read.
package ly.img.android.pesdk.backend.opengl.programs

import android.graphics.ColorMatrix
import ly.img.android.opengl.textures.GlCanvasTexture

class GlProgramStickerDraw {
    fun setUniformImage(texture: GlCanvasTexture) {
        image = texture
    }

    fun setAndroidColorMatrix(matrix: ColorMatrix?) {
        colorMatrix = matrix
    }

    fun setUniformOutsideLineColor(rgba: FloatArray) {}

    fun setUniformOutsideLineAspect(aspect: Float) {}

    fun setUniformOutsideRangeRect(x: Float, y: Float, width: Float, height: Float) {
        outsideRangeRect = floatArrayOf(x, y, width, height)
    }

    fun setUseDynamicInput(dynamic: Boolean) {}

    companion object {
        var image: GlCanvasTexture? = null
        var colorMatrix: ColorMatrix? = null
        var outsideRangeRect = FloatArray(4)
    }
}
