/*
 * createLayout builds the rows at a fixed width of 1000 units and lays each one out at once. The
 * layout's height is the sum of the row heights. drawToCanvas scales the layout to the target
 * width, stacks the rows in an offscreen layer and then recolours that layer. The synchronized
 * methods keep drawing and relayout from overlapping.
 */
package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Canvas
import android.graphics.PorterDuff
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked

// Lays out a design's rows top to bottom and draws them in one colour.
class TextDesignRenderer(stateHandler: StateHandler) {
    private var rows = listOf<TextDesignRowMasked>()

    var hasLayout = false
        private set

    @Synchronized
    fun createLayout(textDesign: TextDesign, text: String, seed: Long) {
        // Reading elements forces each row's lazy layout now, inside the lock, instead of during
        // the first draw.
        rows = textDesign.createRows(text, LAYOUT_WIDTH, seed).onEach { it.elements }
        hasLayout = true
    }

    private fun height() = rows.sumOf { it.size.height.toDouble() }.toFloat()

    @Synchronized
    fun calculateAspect(): Float = LAYOUT_WIDTH / height()

    fun drawToCanvas(canvas: Canvas, width: Int, color: Int, inverted: Boolean) = drawToCanvas(canvas, width.toFloat(), color, inverted)

    // The text in color on transparent; inverted, the area in color with the text cut out.
    @Synchronized
    fun drawToCanvas(canvas: Canvas, width: Float, color: Int, inverted: Boolean) {
        // A 500 px target gives scale 0.5, so a 300-unit row is drawn 150 px high.
        val scale = width / LAYOUT_WIDTH
        val layer = canvas.saveLayer(0f, 0f, width, height() * scale, null)
        canvas.scale(scale, scale)
        for (row in rows) {
            row.draw(canvas)
            canvas.translate(0f, row.size.height)
        }
        // SRC_IN keeps the colour only where the rows drew, including any opaque row background.
        // SRC_OUT keeps it only where they left the layer transparent.
        canvas.drawColor(color, if (inverted) PorterDuff.Mode.SRC_OUT else PorterDuff.Mode.SRC_IN)
        canvas.restoreToCount(layer)
    }

    private companion object {
        const val LAYOUT_WIDTH = 1000f
    }
}
