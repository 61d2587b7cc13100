/*
 * Robolectric tests of what the text-design layer renders. They check the sticker texture read
 * back from GlProgramStickerDraw.image, and the values that GlLayerRect, GlProgramStickerDraw and
 * GlProgramTextDesignColorCut hold after a draw. They also check a slice exported on the CPU and
 * the layout of single TextDesignRowMultiline rows. Each editor test calls settle() or
 * awaitTexture() before reading, so the texture and settings reflect the latest change.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Paint
import android.graphics.RectF
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderingTest {
    /**
     * The !! makes the test fail at once if no texture has been made yet.
     */
    private val texture: Bitmap
        get() = GlProgramStickerDraw.image!!.bitmap

    /**
     * Collects the distinct ARGB colours of the bitmap.
     */
    private fun Bitmap.colors() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.toSet()

    /**
     * Rows are 1000 wide, and the insets are left 10, top 20, right 30 and bottom 40. That leaves
     * 960 horizontally for text and 60 for the vertical insets together.
     */
    private fun row(alignment: Paint.Align, text: String = "Row", height: Float = 0f, insets: RectF = RectF(10f, 20f, 30f, 40f),
                    configure: TextDesignRowMultiline.() -> Unit = {}) =
            TextDesignRowMultiline(Words(text), 1000f, TextDesignAttributes(FontAsset("sans-serif"), alignment, Color.BLACK), null,
                    MultiRect.obtain(insets), backgroundColor = Color.TRANSPARENT).apply {
                size.height = height
                configure()
            }

    @Test
    fun textureShowsTheDesignInItsColourAndFollowsChanges() {
        val editor = ExampleEditor("Texture") { it.color = 0xFF336699.toInt() }
        editor.settle()
        // The unplaced design defaults to size 0.75 of the photo's 800-pixel short side, which is
        // 600, and the pixel count is allowed 2% slack.
        val pixels = texture.width * texture.height
        // The sticker covers 600 photo pixels by 600 / aspect.
        assertEquals(600 * 600 / editor.settings.serializeAspect, pixels.toFloat(), pixels * 0.02f)
        // Only fully transparent and fully opaque pixels are kept, so antialiased edges do not
        // count.
        assertEquals(setOf(Color.TRANSPARENT, 0xFF336699.toInt()), texture.colors().filter { Color.alpha(it) == 0 || Color.alpha(it) == 255 }.toSet())

        val aspect = editor.settings.serializeAspect
        editor.settings.text = "Texture\nin two lines"
        editor.settle()
        // A second line makes the text block taller, so its width-to-height ratio must differ.
        assertNotEquals(aspect, editor.settings.serializeAspect)

        editor.settings.isInverted = true
        editor.settle()
        // Inverted, the colour fills the background, so the corner pixel is opaque and the letters
        // are cut out as transparent.
        assertEquals(0xFF336699.toInt(), texture.getPixel(0, 0))
        assertTrue(Color.TRANSPARENT in texture.colors())

        // Large and wide: the screen's pixel count gives a width past the maximum texture size.
        editor.settings.text = "A long line of words that stays one line ".repeat(3)
        editor.settings.setPosition(0.5f, 0.5f, 0f, 5f)
        editor.settle()
        // The texture width is capped at 2048 pixels.
        assertEquals(2048, texture.width)

        editor.settings.text = ""
        editor.settle()
        // A text that is only a line break yields no rows.
        assertTrue(TextDesign(FontAsset("sans-serif")).createRows("\n", 1000f, 0).isEmpty())
    }

    @Test
    fun frameHandsTheStandInsShapeTextureColoursAndOutsideRect() {
        val editor = ExampleEditor("Frame") {
            it.isInverted = true
            it.color = 0xFF336699.toInt()
            it.colorMatrix = ColorMatrix()
            it.padding = 0.5f
        }
        editor.settle()
        // Zeroing the field first means the assertion can only pass on a value written by this
        // draw.
        GlProgramTextDesignColorCut.backgroundColor = FloatArray(4)
        editor.layer.onDrawLayer(editor.preview())
        // The colour 0xFF336699 arrives as RGBA floats in the range 0 to 1.
        assertArrayEquals(floatArrayOf(0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1f), GlProgramTextDesignColorCut.backgroundColor, 0.001f)
        // The shape is 600 wide and centred on x = 0, and lastMatrix moves that origin to (300,
        // 200).
        assertEquals(600f, GlLayerRect.lastShape.width(), 1f)
        assertEquals(0f, GlLayerRect.lastShape.centerX(), 0.01f)
        assertArrayEquals(floatArrayOf(300f, 200f), floatArrayOf(0f, 0f).also { GlLayerRect.lastMatrix.mapPoints(it) }, 0.01f)
        assertEquals(editor.settings.colorMatrix, GlProgramStickerDraw.colorMatrix)
        assertArrayEquals(floatArrayOf(0.5f, 0.5f, 1f, 1f), GlProgramStickerDraw.outsideRangeRect, 0.001f)

        // A preview asks for the texture with the padding around it, an export at its own size, without.
        val previewPixels = texture.width * texture.height
        // A negative aspect lets the next texture build be detected, as outcome() in
        // StateEventsTest does by checking for a positive aspect.
        editor.settings.serializeAspect = -1f
        editor.layer.onDrawLayer(editor.export())
        editor.awaitTexture()
        // The export texture matches the sticker's own 600 x 600 / aspect pixels. The preview's
        // padded texture is more than 1.5 times as large.
        assertEquals(600 * 600 / editor.settings.serializeAspect, texture.width * texture.height.toFloat(), previewPixels * 0.02f)
        assertTrue(previewPixels > 1.5 * texture.width * texture.height)
    }

    @Test
    fun stickerSliceDrawsTheDesignIntoItsRectangle() {
        val editor = ExampleEditor("Slice") { it.color = Color.RED }
        editor.settle()
        // The slice checks assume a 1200 x 800 canvas with the sticker centred at (600, 400).
        val slice = editor.exportSlice()
        val rows = (0 until slice.height).filter { y -> (0 until slice.width).any { slice.getPixel(it, y) == Color.RED } }
        val columns = (0 until slice.width).filter { x -> (0 until slice.height).any { slice.getPixel(x, it) == Color.RED } }
        val height = 600 / editor.settings.serializeAspect
        assertTrue(rows.first() >= 400 - height / 2 && rows.last() <= 400 + height / 2)
        // The red ink stays inside the sticker's 600-wide span from 300 to 900 and covers more
        // than 400 of its columns.
        assertTrue(columns.first() >= 300 && columns.last() <= 900 && columns.size > 400)
    }

    @Test
    fun rowsPlaceTheirTextByAlignment() {
        val left = row(Paint.Align.LEFT, height = 400f).elements[0].frame
        // The content width is 1000 - 10 - 30 = 960, and the text takes 95% of it. Left alignment
        // puts it on the left inset and its bottom 40 above the row's bottom.
        assertEquals(960 * 0.95f, left.width(), 0.5f)
        assertEquals(10f, left.left, 0.01f)
        assertEquals(400 - left.height() - 40, left.top, 0.01f)
        val center = row(Paint.Align.CENTER, height = 400f) { centerOffset = 0.5f }.elements[0].frame
        // Centred text leaves 2.5% of 960 on each side. centerOffset 0.5 moves the top down by
        // half the text's height from the centred spot.
        assertEquals(10 + 960 * 0.025f, center.left, 0.5f)
        assertEquals((400 - center.height()) / 2 + center.height() / 2, center.top, 0.01f)
        val right = row(Paint.Align.RIGHT, height = 400f).elements[0].frame
        // Right alignment puts the text at the top inset and against 1000 - 30 = 970.
        assertEquals(20f, right.top, 0.01f)
        assertEquals(970f, right.right, 0.5f)
        val middle = row(Paint.Align.RIGHT, height = 400f) { centeredVertically = true }.elements[0].frame
        // centeredVertically centres the text in the 400 height, offset by the top inset.
        assertEquals(20 + (400 - middle.height()) / 2, middle.top, 0.01f)

        // Unset, or sized to the content, the height is the text's plus the insets, at least minimumHeight.
        val unset = row(Paint.Align.LEFT)
        unset.elements
        // Reading elements first lays out the row before its height is checked. The 60 is the top
        // and bottom insets, 20 + 40.
        assertEquals(unset.elements[0].frame.height() + 60, unset.size.height, 0.01f)
        val fitted = row(Paint.Align.LEFT, height = 400f) { sizeToFitContent = true; minimumHeight = 500f }
        fitted.elements
        // minimumHeight 500 wins over both the content height and the given 400.
        assertEquals(500f, fitted.size.height)

        // The extra pixel row leaves room for a fractional height after truncation.
        val bitmap = Bitmap.createBitmap(1000, unset.size.height.toInt() + 1, Bitmap.Config.ARGB_8888)
        unset.draw(Canvas(bitmap))
        val inked = (0 until bitmap.width).filter { x -> (0 until bitmap.height).any { Color.alpha(bitmap.getPixel(x, it)) > 128 } }
        val frame = unset.elements[0].frame
        // Ink may spill at most one pixel past the frame and must span over 80% of its width.
        assertTrue(inked.first() >= frame.left - 1 && inked.last() <= frame.right + 1 && inked.size > frame.width() * 0.8f)

        // A long text in a square row breaks into lines nearest that aspect.
        val square = row(Paint.Align.LEFT, "one two three four five six seven eight nine ten", 1060f, RectF(0f, 0f, 0f, 60f)).elements[0].frame
        // The insets leave a 1000 x 1000 square for text, 1060 minus the bottom 60 high, so the
        // chosen line breaks give a block with an aspect between 0.5 and 2.
        assertTrue(square.width() / square.height() in 0.5f..2f)
    }

    @Test
    fun designPlacedOnAFlippedImageIsFlippedHorizontally() {
        // The flip is set before the layer is attached, and settle() lets it be applied.
        val editor = ExampleEditor("Flipped", attach = false) { it.getSettingsModel(TransformSettings::class.java).isHorizontalFlipped = true }
        editor.settle()
        assertTrue(editor.settings.isHorizontalFlipped)
        editor.layer.onDrawLayer(editor.preview())
        // At half scale with x mirrored, the point (10, 10) lands 5 left of and 5 below the centre
        // (300, 200).
        assertArrayEquals(floatArrayOf(295f, 205f), floatArrayOf(10f, 10f).also { GlLayerRect.lastMatrix.mapPoints(it) }, 0.01f)
    }
}
