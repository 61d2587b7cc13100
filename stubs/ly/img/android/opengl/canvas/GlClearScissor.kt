// Stand-in for the GL renderer: a scissor has nothing to limit without GL.
package ly.img.android.opengl.canvas

import android.graphics.RectF

class GlClearScissor {
    fun set(rect: RectF, region: RectF) = this

    fun enable() {}

    fun disable() {}
}
