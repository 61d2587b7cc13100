/*
 * Runs work away from the caller in two ways: Runnables posted to the main looper, and tasks
 * queued to one lazily started daemon Worker thread that runs them in order. Adding a task to the
 * Worker first drops any still-queued task with the same id.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue

object ThreadUtils {
    /**
     * Created and started on the first getWorker() call; as a daemon it does not keep the JVM
     * alive.
     */
    private val workerThread by lazy { Worker().apply { start() } }

    @JvmStatic
    fun postToMainThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    @JvmStatic
    fun getWorker(): Worker = workerThread

    abstract class MainThreadRunnable : Runnable {
        fun invoke() = postToMainThread(this)
    }

    abstract class ReplaceThreadRunnable(val id: String) : Runnable

    // One background thread; a queued task that has not started yet is replaced by a newer one with its id.
    class Worker : Thread("ThreadUtils.Worker") {
        private val tasks = LinkedBlockingQueue<ReplaceThreadRunnable>()

        init {
            isDaemon = true
        }

        @Synchronized
        fun addTask(task: ReplaceThreadRunnable) {
            // The removal and the put happen together under the Worker's lock, so concurrent adds
            // with one id leave a single queued task. A task that run() has already taken is no
            // longer in the queue and is not affected.
            tasks.removeIf { it.id == task.id }
            tasks.put(task)
        }

        override fun run() {
            while (true) {
                tasks.take().run()
            }
        }
    }
}
