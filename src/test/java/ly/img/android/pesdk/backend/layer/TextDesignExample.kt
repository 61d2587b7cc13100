/*
 * Drives a text design layer through a Robolectric test without GL. ExampleEditor wires a
 * StateHandler, its EditorShowState and the layer settings to a TextDesignGlLayer, and answers
 * each render request by drawing the layer on the main looper. Tests then pump the looper and
 * worker with settle, feed screen-space touches with touch or drag, and render the UI or the
 * export slice into bitmaps. TextDesignExample does this once, printing the placement and writing
 * both bitmaps as PNGs under target/example.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// Plays the editor's part: a 1200 x 800 photo shown at half size on a 600 x 400 stage, one text design layer on it.
class ExampleEditor(text: String, attach: Boolean = true, prepare: (TextDesignLayerSettings) -> Unit = {}) {
    val stateHandler = StateHandler(RuntimeEnvironment.getApplication())
    val showState = stateHandler.getStateModel(EditorShowState::class.java).apply {
        imageRect.set(0, 0, 1200, 800)
        stage.set(0, 0, 600, 400)
        setTransformation(Matrix().apply { setScale(0.5f, 0.5f) })
    }
    val settings = TextDesignLayerSettings(stateHandler, TextDesign(FontAsset("sans-serif"))).apply {
        this.text = text
        // prepare runs after the text is set and before the layer is built, so its changes are in
        // place when the layer first reads the settings.
        prepare(this)
    }
    var renderRequests = 0
    lateinit var layer: TextDesignGlLayer
    // Set only once layer is assigned, so a draw posted during construction does nothing instead
    // of reaching the lateinit layer before it exists.
    private var hasGlContext = false
    private val touch = TransformedMotionEvent()

    init {
        // Registered before the layer is built, so render requests raised while building and
        // attaching it are counted too.
        showState.addCallback(object : EventListenerInterface {
            override fun onStateChangeEvent(event: String) {
                if (event == "EditorShowState.REQUEST_RENDER") {
                    renderRequests++
                    ThreadUtils.postToMainThread { if (hasGlContext) layer.onDrawLayer(preview()) }
                }
            }
        })
        layer = TextDesignGlLayer(stateHandler, settings)
        layer.setImageRect(showState.imageRect)
        hasGlContext = true
        layer.glSetup()
        if (attach) {
            layer.onAttachedToUI(stateHandler)
        }
    }

    fun preview() = Requested(showState.transformation, MultiRect.obtain(RectF(showState.stage)), true)

    // Unlike preview, asks for the whole image with an identity transformation and false as the
    // last flag.
    fun export() = Requested(Transformation.obtain(), MultiRect.obtain(RectF(showState.imageRect)), false)

    // Runs the main looper until it and the worker have nothing left to do.
    fun settle() {
        var quiet = false
        var rounds = 0
        while (!quiet) {
            val looper = shadowOf(Looper.getMainLooper())
            // Read before idling, so a round counts as quiet only when nothing was queued at its
            // start and the worker posted nothing back.
            val busy = !looper.isIdle
            looper.idle()
            flushWorker()
            // Fails with IllegalStateException after 5000 rounds, so a layer that keeps requesting
            // renders cannot loop forever.
            check(rounds++ < 5000) { "the editor does not settle" }
            quiet = !busy && looper.isIdle
        }
    }

    // Waits, without running the main looper, until every task queued on the worker so far has run: the worker runs
    // its tasks in order, so they have all run once a marker queued after them has.
    private fun flushWorker() {
        val flushed = CountDownLatch(1)
        ThreadUtils.getWorker().addTask(object : ThreadUtils.ReplaceThreadRunnable("settle") {
            override fun run() = flushed.countDown()
        })
        // A timeout after 10 seconds fails with IllegalStateException.
        check(flushed.await(10, TimeUnit.SECONDS)) { "the worker does not finish" }
    }

    // Waits, without running the main looper, until the texture queued before this call has been drawn.
    fun awaitTexture() {
        flushWorker()
        // A negative serializeAspect is taken to mean no texture has been drawn yet.
        check(settings.serializeAspect >= 0) { "no texture was drawn" }
    }

    // Feeds one pointer event per position pair (x, y in screen space) to the layer.
    fun touch(action: Int, vararg xy: Float) {
        // An odd trailing value is dropped; pointers get ids from 0 and the action is passed
        // unchanged.
        val count = xy.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1] } }
        val event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        touch.update(event, showState.transformation)
        layer.onMotionEvent(touch)
        // The event is recycled as soon as the layer returns, so the layer must not keep it.
        event.recycle()
    }

    // Takes x, y pairs and needs at least one: three pairs give DOWN (300,200), MOVE (330,215),
    // MOVE (360,230), UP (360,230).
    fun drag(vararg path: Float) {
        touch(MotionEvent.ACTION_DOWN, path[0], path[1])
        for (i in 1 until path.size / 2) {
            touch(MotionEvent.ACTION_MOVE, path[i * 2], path[i * 2 + 1])
        }
        touch(MotionEvent.ACTION_UP, path[path.size - 2], path[path.size - 1])
    }

    fun drawUI(background: Int = Color.TRANSPARENT): Bitmap = Bitmap.createBitmap(showState.stage.width(), showState.stage.height(), Bitmap.Config.ARGB_8888).also {
        it.eraseColor(background)
        layer.onDrawUI(Canvas(it))
    }

    // The design drawn unrotated into its rectangle on an image-sized bitmap.
    fun exportSlice(background: Int = Color.TRANSPARENT): Bitmap {
        val image = showState.imageRect
        // The longer side equals radius: stickerSize 0.5 on 1200 x 800 gives radius 400; aspect 2
        // gives 400 x 200, and stickerX and stickerY of 0.5 centre it as (400, 300, 800, 500).
        val radius = settings.stickerSize * minOf(image.width(), image.height())
        val aspect = settings.serializeAspect
        val width = if (aspect >= 1) radius else radius * aspect
        val x = settings.stickerX * image.width() - width / 2
        val y = settings.stickerY * image.height() - width / aspect / 2
        val range = RectF(x, y, x + width, y + width / aspect)
        return Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888).also {
            it.eraseColor(background)
            layer.drawStickerSlice(Canvas(it), range, range)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class TextDesignExample {
    @Test
    fun run() {
        // The text can be set with the text system property.
        val editor = ExampleEditor(System.getProperty("text") ?: "Hello\ntext design")
        editor.settings.isInEditMode = true
        editor.settle()
        val settings = editor.settings
        println("placed at x=${settings.stickerX} y=${settings.stickerY} size=${settings.stickerSize} rotation=${settings.stickerRotation}")
        File("target/example").mkdirs()
        editor.drawUI(PHOTO).compress(Bitmap.CompressFormat.PNG, 100, File("target/example/ui.png").outputStream())
        editor.exportSlice(PHOTO).compress(Bitmap.CompressFormat.PNG, 100, File("target/example/export.png").outputStream())
        // Starts at the centre of the 600 x 400 stage and moves 60 right and 30 down in screen
        // space.
        editor.drag(300f, 200f, 330f, 215f, 360f, 230f)
        println("dragged to x=${settings.stickerX} y=${settings.stickerY}")
    }

    private companion object {
        // A dark grey stands in for the photo behind the layer.
        const val PHOTO = 0xFF37474F.toInt()
    }
}
