/*
 * Robolectric tests of how the layer reacts to state. They cover image flips, world
 * transformation, settings changes, lifecycle hooks, and the ThreadUtils main-thread and worker
 * helpers. outcome() isolates one action: it clears renderRequests and marks serializeAspect as
 * -1, runs the action, settles, then reports whether a render was requested and whether the aspect
 * turned positive again.
 */
package ly.img.android.pesdk.backend.layer

import android.graphics.ColorMatrix
import android.graphics.Matrix
import android.os.Looper
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.utils.ThreadUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class StateEventsTest {
    private fun ExampleEditor.transformSettings() = stateHandler.getStateModel(TransformSettings::class.java)

    // Whether the action asked for a render, and whether it made a new texture.
    private fun ExampleEditor.outcome(action: () -> Unit): Pair<Boolean, Boolean> {
        // Settling first keeps work left from earlier steps out of the count.
        settle()
        renderRequests = 0
        settings.serializeAspect = -1f
        action()
        settle()
        return Pair(renderRequests > 0, settings.serializeAspect > 0)
    }

    @Test
    fun imageFlipReachesAttachedLayersAndIsReplayedOnRegistration() {
        val editor = ExampleEditor("Flip")
        editor.transformSettings().isHorizontalFlipped = true
        assertTrue(editor.settings.isHorizontalFlipped)
        editor.transformSettings().isHorizontalFlipped = false
        assertEquals(false, editor.settings.isHorizontalFlipped)

        val late = ExampleEditor("Late", attach = false) { it.setPosition(0.5f, 0.5f, 0f, 0.5f) }
        late.transformSettings().isHorizontalFlipped = true
        // A layer that is not attached misses the event. onAttachedToUI then replays the current
        // flip.
        assertEquals(false, late.settings.isHorizontalFlipped)
        late.layer.onAttachedToUI(late.stateHandler)
        assertTrue(late.settings.isHorizontalFlipped)
    }

    @Test
    fun worldTransformationReachesTheLayerOnTheMainThreadUntilDetached() {
        val editor = ExampleEditor("Zoom")
        val zoom = Matrix().apply { setScale(1f, 1f) }
        val (rendered) = editor.outcome {
            editor.showState.setTransformation(zoom)
            // No render is requested during the call itself; it comes later, when settle() runs
            // the main thread.
            assertEquals(0, editor.renderRequests)
        }
        assertTrue(rendered)
        editor.layer.onDetachedFromUI(editor.stateHandler)
        // After detaching, neither a render nor a new texture follows.
        assertEquals(Pair(false, false), editor.outcome { editor.showState.setTransformation(Matrix()) })
    }

    @Test
    fun settingsEventsRenderOrMakeANewTextureUntilDetached() {
        val editor = ExampleEditor("Events")
        val settings = editor.settings
        val changes = listOf<() -> Unit>(
                { settings.text = "Other words" },
                { settings.stickerConfig = TextDesign(FontAsset("serif")) },
                { settings.color = 0xFF336699.toInt() },
                { settings.isInverted = true },
                { settings.seed = 42L })
        val renders = listOf<() -> Unit>(
                { settings.isInEditMode = true },
                { settings.setPosition(0.4f, 0.4f, 10f, 0.5f) },
                { settings.padding = 0.2f },
                { settings.colorMatrix = ColorMatrix() },
                { settings.flipHorizontal() })
        // Each content change must both ask for a render and build a new texture.
        changes.forEach { assertEquals(Pair(true, true), editor.outcome(it)) }
        // These changes are checked only for a render request.
        renders.forEach { assertTrue(editor.outcome(it).first) }
        editor.layer.onDetachedFromUI(editor.stateHandler)
        (changes + renders).forEach { assertEquals(Pair(false, false), editor.outcome(it)) }
    }

    @Test
    fun lifecycleHooksAskForARenderAndReboundRendersANewTexture() {
        val editor = ExampleEditor("Lifecycle")
        assertTrue(editor.outcome { editor.layer.onActivated() }.first)
        assertTrue(editor.outcome { editor.layer.onDeactivated() }.first)
        // onRebound alone of the hooks is expected to rebuild the texture as well.
        assertEquals(Pair(true, true), editor.outcome { editor.layer.onRebound() })
    }

    @Test
    fun mainThreadRunnableRunsOnTheMainThreadAndWorkerTasksReplaceTheirQueuedTwin() {
        var ranOn: Thread? = null
        val task = object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                ranOn = Thread.currentThread()
            }
        }
        // The task is posted from another thread, and Robolectric's paused main looper runs it
        // only when idled.
        Thread { task.invoke() }.apply { start() }.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper().thread, ranOn)

        val blocker = CountDownLatch(1)
        val ran = mutableListOf<String>()
        val done = CountDownLatch(2)
        fun task(id: String, name: String, block: Boolean = false) = object : ThreadUtils.ReplaceThreadRunnable(id) {
            override fun run() {
                if (block) blocker.await()
                synchronized(ran) { ran.add(name) }
                done.countDown()
            }
        }
        val worker = ThreadUtils.getWorker()
        // The first task blocks the worker, so both "same" tasks wait in the queue together and
        // the newer one replaces the older.
        worker.addTask(task("first", "first", block = true))
        worker.addTask(task("same", "older"))
        worker.addTask(task("same", "newer"))
        blocker.countDown()
        // The latch counts two runs: "first" and "newer".
        done.await()
        // The pause gives any task that should not exist a chance to run before the list is
        // checked.
        Thread.sleep(50)
        assertEquals(listOf("first", "newer"), ran)
    }
}
