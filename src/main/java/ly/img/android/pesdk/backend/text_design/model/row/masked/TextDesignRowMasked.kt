package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.Words

// A row of the layout: its text elements in a frame of the row's width, over a background colour.
abstract class TextDesignRowMasked(
        val words: Words,
        width: Float,
        val attributes: TextDesignAttributes,
        val image: ImageSource?,
        val imageInsets: MultiRect,
        val capInsets: Rect?,
        private val backgroundColor: Int) {

    // The row's rect in its own space; a height <= 1 is unset until the layout takes it from the text.
    val frame = MultiRect().also { it.width = width }
    /**
     * The same object as frame.
     */
    val size: MultiRect
        get() = frame
    /**
     * A new pooled rect that the caller recycles: the frame shrunk by imageInsets on each side.
     */
    val textFrame: MultiRect
        get() = MultiRect.obtain(frame).apply {
            left += imageInsets.left
            top += imageInsets.top
            right -= imageInsets.right
            bottom -= imageInsets.bottom
        }
    /**
     * Computed once, on first access; the renderer forces this while it builds the layout.
     */
    val elements: List<TextDesignElement> by lazy { calculateLayoutElements() }

    abstract fun calculateLayoutElements(): MutableList<TextDesignElement>

    abstract fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect

    abstract fun render(canvas: Canvas)

    fun draw(canvas: Canvas) {
        // The background goes under the content, because render draws after it.
        canvas.drawRect(frame, Paint().apply { color = backgroundColor })
        render(canvas)
    }
}
