// Stand-in for the GL renderer: OpenGL does not run here, so the texture is a Bitmap that the canvas draws into.
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.graphics.Canvas

class GlCanvasTexture(width: Int, height: Int) {
    var bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        private set
    private var isReady = false
    val textureWidth: Int
        get() = bitmap.width
    val textureHeight: Int
        get() = bitmap.height

    fun setSize(width: Int, height: Int) {
        if (width != bitmap.width || height != bitmap.height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
    }

    // Null until setBehave, as a texture is not ready before its GL setup.
    fun lockCanvas(): Canvas? = if (isReady) Canvas(bitmap) else null

    fun unlock() {}

    fun setBehave(filter: Int, wrap: Int) {
        isReady = true
    }
}
