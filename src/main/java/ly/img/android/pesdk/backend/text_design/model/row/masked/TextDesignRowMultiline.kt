/*
 * Lays out and draws one text element in a masked row, built from the first entry of words only.
 * The text is measured in a shared TextInBoundsDrawer at a fixed size of 1000, scaled so its width
 * fills textScaleFactor of the image-inset width, then placed by vertical centering or by
 * alignment. calculateLayoutElements builds the element and may set the row height to fit it.
 * render recomputes the same frame for each element, and that recomputation is what loads the
 * element's text into the drawer before its bounds are read.
 */
package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.Size
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * centerOffset moves centered text by that fraction of the text height, and sizeToFitContent lets
 * the row height follow the text instead of the inset aspect.
 */
open class TextDesignRowMultiline constructor(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        image: ImageSource?,
        imageInsets: MultiRect,
        capInsets: Rect? = null,
        backgroundColor: Int,
        var centerOffset: Float = 0f,
        var sizeToFitContent: Boolean = false,
        var textScaleFactor: Float = 0.95f,
        var minimumHeight: Float = 0f,
        var centeredVertically: Boolean = false) :
        TextDesignRowMasked(words, width, attributes, image, imageInsets, capInsets, backgroundColor) {

    /**
     * A single drawer serves both measuring and drawing, so the text last set in it carries over
     * between calls.
     */
    private val textInBoundsDrawer by lazy {
        TextInBoundsDrawer()
    }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        val layoutElement = TextDesignElement(words[0], textFrame, attributes.font)
        val textFrame = textFrame(layoutElement, 1000f)
        layoutElement.frame.set(textFrame)

        // A height of 1 or less counts as unset, so the height becomes the text height plus the
        // top and bottom insets.
        if (sizeToFitContent || size.height <= 1) {
            size.height = imageInsets.top + layoutElement.frame.height + imageInsets.bottom
        }

        size.height = size.height.butMin(minimumHeight)

        return arrayListOf(layoutElement)
    }

    override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        val insetRect = MultiRect.obtain(frame)
        insetRect.left += imageInsets.left
        insetRect.right -= imageInsets.right

        val textDimensions = textBoundsOfElement(element)

        // With sizeToFitContent, the vertical insets count as part of the text block when it is
        // centered or anchored.
        val textHeight: Float = if (sizeToFitContent) {
            imageInsets.top + textDimensions[1] + imageInsets.bottom
        } else {
            textDimensions[1]
        }

        if (centeredVertically) {
            insetRect.top = imageInsets.top + (frame.height - textHeight) / 2
        } else {
            // LEFT sits above the bottom inset, CENTER centers in both directions, and RIGHT pins
            // to the top inset and right edge; for CENTER, frame height 200, text height 80 and
            // centerOffset 0.1 give a top of 60 + 8 = 68.
            when (attributes.alignment) {
                Paint.Align.LEFT -> {
                    insetRect.top = frame.height - textHeight - imageInsets.bottom
                }
                Paint.Align.CENTER -> {
                    insetRect.top = (frame.height - textHeight) / 2 + centerOffset * textHeight
                    insetRect.left += (insetRect.width - textDimensions[0]) / 2f
                }
                Paint.Align.RIGHT -> {
                    insetRect.top = imageInsets.top
                    insetRect.left = insetRect.right - textDimensions[0]
                }
                else -> {
                    throw RuntimeException("Unsupported alignment mode")
                }
            }
        }
        insetRect.width = textDimensions[0]
        insetRect.height = textDimensions[1]

        return insetRect
    }

    /**
     * Returns the scaled width, scaled height and scale, and leaves this element's text loaded in
     * the shared drawer.
     */
    @Size(3)
    protected fun textBoundsOfElement(layoutElement: TextDesignElement): FloatArray {
        val insetRect = MultiRect.obtain(frame)
        insetRect.top += imageInsets.top
        insetRect.left += imageInsets.left
        insetRect.right -= imageInsets.right
        insetRect.bottom -= imageInsets.bottom

        textInBoundsDrawer.setText(layoutElement.text, true, textStyleForFont(layoutElement.font))
        // The drawer reshapes the text toward the inset aspect ratio only when the inset has a
        // usable height and the row is not sizing to its content.
        if (insetRect.height > 1 && !sizeToFitContent) {
            textInBoundsDrawer.searchAndSetAspectFit(insetRect.aspect.toFloat())
        }
        val textBounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())

        // textBounds.width * scale = insetRect.width * textScaleFactor
        // Scale that makes the text fill textScaleFactor of the inset width, e.g. inset width 400,
        // text width 1000, factor 0.95 gives 0.38.
        val scale = (insetRect.width / textBounds.width) * textScaleFactor
        insetRect.recycle()
        val floatArray = floatArrayOf(textBounds.width * scale, textBounds.height * scale, scale)
        textBounds.recycle()
        return floatArray
    }

    fun textStyleForFont(font: FontAsset): TextPaint {
        val drawableFont = DrawableFont(font)
        val textPaint = TextPaint()
        textPaint.typeface = drawableFont.font
        textPaint.isAntiAlias = true
        textPaint.isFilterBitmap = true
        textPaint.textAlign = Paint.Align.LEFT
        textPaint.textAlign = attributes.alignment
        // The fixed size 1000 gives a reference size that the scale steps shrink the text from.
        textPaint.textSize = 1000f

        textPaint.color = attributes.textColor
        return textPaint
    }

    override fun render(canvas: Canvas) {
        for (element in elements) {
            // Besides returning the target rect, this call reloads the element's text into the
            // drawer, so the bounds read next belong to this element.
            val textRect = textFrame(element, 1000f)

            val textBounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())
            // The smaller ratio keeps the text inside textRect; for example, a rect of 380 by 60
            // and bounds of 1000 by 150 give min(0.38, 0.4) = 0.38.
            val scaleValue = Math.min(
                    textRect.width / textBounds.width,
                    textRect.height / textBounds.height
            )

            canvas.save()
            canvas.translate(textRect.left, textRect.top)
            canvas.scale(scaleValue, scaleValue)
            // Shifts back by the measured bounds' origin so the glyphs line up with the top-left
            // corner of textRect.
            canvas.translate(-textBounds.left, -textBounds.top)
            textInBoundsDrawer.draw(canvas)
            canvas.restore()

            textBounds.recycle()
        }
    }
}
