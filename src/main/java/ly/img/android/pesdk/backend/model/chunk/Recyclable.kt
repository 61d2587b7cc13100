/*
 * RecyclerPool keeps up to 32 free instances behind a lock and falls back to its factory when it
 * is empty. A RecyclerMark gathers items so that one recycle call returns them all, then returns
 * the mark itself.
 */
package ly.img.android.pesdk.backend.model.chunk

import java.util.ArrayDeque

interface Recyclable {
    fun recycle()
}

// A small pool of recycled instances, shared by all threads.
class RecyclerPool<T : Any>(private val create: () -> T) {
    private val free = ArrayDeque<T>()

    fun obtain(): T = synchronized(free) { free.pollLast() } ?: create()

    fun recycle(item: T) = synchronized(free) {
        // Items beyond 32 are dropped and left to the garbage collector.
        if (free.size < 32) {
            free.addLast(item)
        }
    }
}

class RecyclerMark private constructor() : Recyclable {
    private val items = ArrayList<Recyclable>()

    fun add(item: Recyclable) {
        items.add(item)
    }

    override fun recycle() {
        items.forEach { it.recycle() }
        items.clear()
        pool.recycle(this)
    }

    companion object {
        private val pool = RecyclerPool { RecyclerMark() }

        @JvmStatic
        fun obtain() = pool.obtain()
    }
}
