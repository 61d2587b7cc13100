/*
 * Robolectric tests that drive the text-design layer of an ExampleEditor with synthetic touches,
 * then check the resulting sticker settings and the drawn edit UI. The stage is 600 x 400, and
 * each screen pixel stands for two photo pixels of a 1200 x 800 photo. Relative x is therefore
 * photo pixels over 1200, and relative y is photo pixels over 800. assertPosition calls settle()
 * before reading, so queued updates are applied first.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.view.MotionEvent
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class GesturesTest {
    // Off every snap target: the sticker's centre on screen is (240, 160).
    private fun editor(inverted: Boolean = false) = ExampleEditor("Move me") {
        it.isInEditMode = true
        it.isInverted = inverted
        it.setPosition(0.4f, 0.4f, 0f, 0.5f)
    }.apply { settle() }

    // The sticker's width and height on screen, where the photo shows at half size.
    private fun ExampleEditor.screenSize(): PointF {
        // The factor 400 gives the longer side in screen pixels: size 0.5 is 0.5 of the photo's
        // 800-pixel short side, which is 400 photo pixels or 200 on screen.
        val radius = settings.stickerSize * 400
        val aspect = settings.serializeAspect
        val width = if (aspect >= 1) radius else radius * aspect
        return PointF(width, width / aspect)
    }

    private fun assertPosition(editor: ExampleEditor, x: Float, y: Float, rotation: Float, size: Float) = with(editor.apply { settle() }.settings) {
        assertEquals(x, stickerX, 0.001f)
        assertEquals(y, stickerY, 0.001f)
        assertEquals(rotation, stickerRotation, 0.05f)
        assertEquals(size, stickerSize, 0.005f)
    }

    private fun Bitmap.isColor(x: Float, y: Float, color: Int) = getPixel(x.toInt(), y.toInt()) == color

    @Test
    fun newDesignIsPlacedInTheVisibleRegionUnlessItHasAPosition() {
        assertPosition(ExampleEditor("Placed"), 0.5f, 0.5f, 0f, 0.75f)
        assertTrue(ExampleEditor("Placed").apply { settle() }.settings.hasInitialPosition())
        // At scale 1 the 600 x 400 stage shows the photo's top-left quarter; the first texture is done here before the
        // main thread runs the posted placement.
        val zoomed = ExampleEditor("Zoomed") { it.getSettingsModel(ly.img.android.pesdk.backend.model.state.EditorShowState::class.java).setTransformation(Matrix()) }
        zoomed.settings.text = "Zoomed in"
        zoomed.awaitTexture()
        // At scale 1 the visible quarter's centre is (0.25, 0.25), and the default size halves to
        // 0.75 / 2 = 0.375.
        assertPosition(zoomed, 0.25f, 0.25f, 0f, 0.375f)
        assertPosition(ExampleEditor("Kept") { it.setPosition(0.3f, 0.6f, 20f, 0.4f) }, 0.3f, 0.6f, 20f, 0.4f)
    }

    @Test
    fun editUiDrawsTheFrameHandlesThumbsAndGuidesInEditModeOnly() {
        val editor = editor()
        val size = editor.screenSize()
        var ui = editor.drawUI()
        // Not inverted and off centre, the frame is white, and the test expects neither the thumb
        // nor the top guide.
        assertTrue(ui.isColor(250f, 160 - size.y / 2, Color.WHITE))
        assertFalse(ui.isColor(240 + size.x / 2, 160f, THUMB))
        assertFalse(ui.isColor(300f, 5f, GUIDE))

        editor.settings.setPosition(0.5f, 0.5f, 0f, 0.5f)
        editor.settings.isInverted = true
        editor.settle()
        // Inverted and centred at (300, 200), the frame turns black, the thumb shows on the right
        // edge and the guide shows at the top.
        ui = editor.drawUI()
        assertTrue(ui.isColor(300f, 5f, GUIDE))
        assertTrue(ui.isColor(310f, 200 - size.y / 2, Color.BLACK))
        assertTrue(ui.isColor(300 + size.x / 2, 200f, THUMB))

        // Zoomed to scale 1 around the photo's centre and turned by 90 degrees: a corner handle moves with it.
        editor.showState.setTransformation(Matrix().apply { setTranslate(-300f, -200f) })
        editor.settings.setPosition(0.5f, 0.5f, 90f, 0.25f)
        editor.settle()
        ui = editor.drawUI()
        // Size 0.25 at scale 1 covers the same screen pixels as size 0.5 at half scale, so the
        // earlier size still applies. After the 90° turn, width and height swap on screen.
        assertTrue(ui.isColor(300 - size.y / 2, 200 + size.x / 2, Color.BLACK))
        assertFalse(ui.isColor(300 + size.x / 2, 200 + size.y / 2, Color.BLACK))

        editor.settings.isInEditMode = false
        // Outside edit mode the UI matches an empty, fully transparent 600 x 400 bitmap.
        assertTrue(editor.drawUI().sameAs(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun oneFingerMovesTheStickerAndSnapsAtTheCentreAndThePaddedEdges() {
        val editor = editor()
        editor.drag(240f, 160f, 250f, 165f, 260f, 170f)
        // A move of (20, 10) screen pixels is (40, 20) photo pixels, so x gains 40/1200 and y
        // gains 20/800.
        assertPosition(editor, 0.4f + 40 / 1200f, 0.4f + 20 / 800f, 0f, 0.5f)
        editor.drag(260f, 170f, 285f, 190f, 305f, 205f)
        // Ending at (305, 205) is close enough to the centre (300, 200) to snap onto it.
        assertPosition(editor, 0.5f, 0.5f, 0f, 0.5f)
        // Sticky: the finger leaves the centre's zone only after half of it.
        editor.drag(300f, 200f, 309f, 200f)
        assertPosition(editor, 0.5f, 0.5f, 0f, 0.5f)
        editor.drag(300f, 200f, 330f, 200f)
        assertPosition(editor, 0.5f + 40 / 1200f, 0.5f, 0f, 0.5f)

        editor.settings.setPosition(0.4f, 0.4f, 0f, 0.5f)
        // 30 screen pixels from the left is the padded edge; the sticker's left side reaches it
        // when its centre is half a width further in.
        val leftEdge = 30 + editor.screenSize().x / 2
        editor.drag(240f, 160f, leftEdge + 20, 160f, leftEdge - 5, 160f)
        // Doubling converts screen pixels to photo pixels, and dividing by 1200 makes the value
        // relative.
        assertPosition(editor, leftEdge * 2 / 1200, 0.4f, 0f, 0.5f)

        editor.settings.isInEditMode = false
        // Outside edit mode the drag is ignored and the position stays put.
        editor.drag(leftEdge, 160f, 400f, 300f)
        assertPosition(editor, leftEdge * 2 / 1200, 0.4f, 0f, 0.5f)
    }

    @Test
    fun twoFingersAndEdgeHandlesScaleAndRotate() {
        val editor = editor()
        fun fingers(action: Int, spread: Float, degrees: Float) {
            val dx = spread * cos(Math.toRadians(degrees.toDouble())).toFloat()
            val dy = spread * sin(Math.toRadians(degrees.toDouble())).toFloat()
            // Places two fingers symmetrically about the sticker's centre (240, 160), each
            // `spread` pixels from it along `degrees`.
            editor.touch(action, 240 - dx, 160 - dy, 240 + dx, 160 + dy)
        }
        editor.touch(MotionEvent.ACTION_DOWN, 180f, 160f)
        // The second finger resets the reference, so the starting distance between fingers is 2 ×
        // 60 = 120.
        fingers(MotionEvent.ACTION_POINTER_DOWN, 60f, 0f)
        fingers(MotionEvent.ACTION_MOVE, 90f, 30f)
        // The distance grows from 120 to 180 and the angle turns by 30°, giving size 0.5 × 1.5 =
        // 0.75 and rotation 30.
        assertPosition(editor, 0.4f, 0.4f, 30f, 0.75f)
        // Within the snap range of 45 degrees the rotation sticks to it.
        fingers(MotionEvent.ACTION_MOVE, 90f, 43f)
        assertPosition(editor, 0.4f, 0.4f, 45f, 0.75f)
        fingers(MotionEvent.ACTION_UP, 90f, 43f)

        editor.settings.setPosition(0.4f, 0.4f, 0f, 0.5f)
        val size = editor.screenSize()
        val turned = Math.toRadians(20.0)
        val cornerX = (size.x * cos(turned) - size.y * sin(turned)).toFloat()
        val cornerY = (size.x * sin(turned) + size.y * cos(turned)).toFloat()
        // Drags the bottom-right corner from half the diagonal out to the full diagonal rotated by
        // 20°. That doubles the size to 1 and turns the sticker by 20°.
        editor.drag(240 + size.x / 2, 160 + size.y / 2, 240 + cornerX, 160 + cornerY)
        assertPosition(editor, 0.4f, 0.4f, 20f, 1f)
    }

    @Test
    fun paddingThumbRaisesAndLowersThePaddingNeverBelowZero() {
        val editor = editor(inverted = true)
        // The padding thumb sits on the right edge, level with the centre.
        val thumbX = 240 + editor.screenSize().x / 2
        editor.drag(thumbX, 160f, thumbX + 30, 160f)
        // 30 screen pixels are 60 of the photo: 0.075 of its shorter side, times the thumb factor 3, per size 0.5.
        assertEquals(0.45f, editor.settings.padding, 0.005f)
        // Moving 60 pixels back would take the padding below zero, so it clamps to 0.
        editor.drag(thumbX + 30, 160f, thumbX - 30, 160f)
        assertEquals(0f, editor.settings.padding)
    }

    @Test
    fun clicksHitTheRotatedStickerAndItsMargin() {
        // Rotated by 90°, the sticker's width runs vertically, so its top edge is at 200 - size.x
        // / 2.
        val editor = ExampleEditor("Hit") { it.setPosition(0.5f, 0.5f, 90f, 0.75f) }.apply { settle() }
        val size = editor.screenSize()
        fun hits(x: Float, y: Float) = editor.layer.doRespondOnClick(TransformedMotionEvent().apply {
            update(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), editor.showState.transformation)
        })
        // Two pixels inside hits. Four pixels outside still falls within the margin, and eight
        // does not.
        assertTrue(hits(300f, 200 - size.x / 2 + 2))
        assertTrue(hits(300f, 200 - size.x / 2 - 4))
        assertFalse(hits(300f, 200 - size.x / 2 - 8))
        // Horizontally the turned sticker reaches only size.y / 2 from the centre, so a point near
        // size.x / 2 misses it.
        assertFalse(hits(300 + size.x / 2 - 2, 200f))
    }

    private companion object {
        /**
         * The UI tests compare exact ARGB values through isColor, so these must match the drawn
         * colours.
         */
        const val THUMB = 0xFFFF8800.toInt()
        const val GUIDE = 0xFF00E5FF.toInt()
    }
}
