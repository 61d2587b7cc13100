/*
 * Builds one layout row for each non-blank line of the text. A java.util.Random seeded with seed
 * picks each row's alignment, so the same text and seed always give the same alignments. Rows get
 * white text, a transparent background, no image and a fresh empty insets rect.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Color
import android.graphics.Paint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import java.util.Random

// A design: one row a line of the text, each aligned as the seed picks.
open class TextDesign(val font: FontAsset) {

    open fun createRows(text: String, width: Float, seed: Long): List<TextDesignRowMasked> {
        val random = Random(seed)
        // Blank lines are dropped before any draw, so they take no random value.
        return text.lines().filter { it.isNotBlank() }.map {
            val alignment = ALIGNMENTS[random.nextInt(ALIGNMENTS.size)]
            TextDesignRowMultiline(Words(it), width, TextDesignAttributes(font, alignment, Color.WHITE), null, MultiRect.obtain(), backgroundColor = Color.TRANSPARENT)
        }
    }

    private companion object {
        val ALIGNMENTS = arrayOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT)
    }
}
