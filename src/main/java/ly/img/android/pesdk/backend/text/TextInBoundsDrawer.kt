package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.abs
import kotlin.math.ln

// Draws a text, in lines aligned by the paint, with the top-left of its glyphs at 0, 0.
class TextInBoundsDrawer {
    private var text = ""
    private var breakLines = false
    private var paint = TextPaint()
    private var lines = listOf<String>()

    fun setText(text: String, breakLines: Boolean, paint: TextPaint) {
        this.text = text
        this.breakLines = breakLines
        this.paint = paint
        // Until an aspect fit runs, the lines follow the text's own line breaks.
        lines = text.split('\n')
    }

    // Breaks the text at spaces into the lines whose bounds come nearest the width / height aspect.
    fun searchAndSetAspectFit(aspect: Float) {
        if (!breakLines) {
            return
        }
        val words = text.split(' ').filter { it.isNotEmpty() }
        // Tries 1 to n lines; the log ratio weighs too wide and too tall alike, so 400 x 100
        // against aspect 2 scores ln 2. With no words the current lines stay.
        lines = (1..words.size).map { breakInto(words, it) }.minByOrNull {
            val bounds = glyphBounds(it)
            abs(ln(bounds.width() / bounds.height() / aspect))
        } ?: lines
    }

    // Fills each line up to an n-th of the whole text's width.
    private fun breakInto(words: List<String>, count: Int): List<String> {
        // A text 900 wide split into 3 gives lines of about 300.
        val lineWidth = paint.measureText(words.joinToString(" ")) / count
        val result = ArrayList<String>()
        var line = ""
        for (word in words) {
            val longer = if (line.isEmpty()) word else "$line $word"
            // The last line takes all remaining words, so there are at most count lines; a word
            // wider than the line still gets a line to itself.
            if (line.isNotEmpty() && paint.measureText(longer) > lineWidth && result.size < count - 1) {
                result.add(line)
                line = word
            } else {
                line = longer
            }
        }
        result.add(line)
        return result
    }

    private fun alignFactor() = when (paint.textAlign) {
        Paint.Align.CENTER -> 0.5f
        // A line moves right by this share of the space it leaves short of the block width.
        Paint.Align.RIGHT -> 1f
        else -> 0f
    }

    /**
     * Never empty, as split always gives at least one element.
     */
    private fun blockWidth(lines: List<String>) = lines.maxOf { paint.measureText(it) }

    // The glyphs' bounds with the first line's baseline at y 0 and the block's left at x 0.
    private fun glyphBounds(lines: List<String> = this.lines): RectF {
        val bounds = RectF()
        val lineBounds = Rect()
        val blockWidth = blockWidth(lines)
        lines.forEachIndexed { i, line ->
            paint.getTextBounds(line, 0, line.length, lineBounds)
            val left = alignFactor() * (blockWidth - paint.measureText(line))
            // getTextBounds is relative to each line's own baseline, so each line moves down by
            // one fontSpacing.
            bounds.union(RectF(lineBounds).apply { offset(left, i * paint.fontSpacing) })
        }
        return bounds
    }

    fun getRealBounds(out: MultiRect): MultiRect {
        val bounds = glyphBounds()
        // Only the size; draw removes the offset of the bounds.
        out.set(0f, 0f, bounds.width(), bounds.height())
        return out
    }

    fun draw(canvas: Canvas) {
        val bounds = glyphBounds()
        // drawText's x is the paint's alignment anchor; subtracting bounds.left and top puts the
        // glyphs' top-left at 0, 0.
        val x = alignFactor() * blockWidth(lines) - bounds.left
        lines.forEachIndexed { i, line ->
            canvas.drawText(line, x, i * paint.fontSpacing - bounds.top, paint)
        }
    }
}
