/*
 * Central hub of one editor session. It creates each state model class once, on first request, and
 * caches per class the generated accessor that carries its event bindings. dispatch records the
 * event and hands it to every accessor that lists it, either directly or posted to the main
 * thread. Each new handler also publishes its application context for static use.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import ly.img.android.pesdk.utils.ThreadUtils
import java.util.concurrent.ConcurrentHashMap

class StateHandler(context: Context) {
    /**
     * The application context outlives any activity that creates the handler.
     */
    val context: Context = context.applicationContext
    private val stateModels = HashMap<Class<*>, StateObservable>()
    /**
     * A null value remembers that a class has no accessor, so the lookup is not repeated.
     */
    private val eventSets = HashMap<Class<*>, `$EventSet`?>()
    private val firedEvents = ConcurrentHashMap.newKeySet<String>()

    init {
        appContext = this.context
    }

    @Synchronized
    fun <T : StateObservable> getStateModel(type: Class<T>): T = type.cast(stateModels.getOrPut(type) {
        // Needs a public constructor taking only a StateHandler; getConstructor throws otherwise.
        type.getConstructor(StateHandler::class.java).newInstance(this)
    })!!

    fun registerBindings(obj: Any) {
        eventSetOf(obj)?.add(obj)
    }

    fun unregisterBindings(obj: Any) {
        eventSetOf(obj)?.remove(obj)
    }

    fun dispatch(event: String) {
        firedEvents.add(event)
        // The accessors are copied under the lock, so bindings registered during dispatch do not
        // disturb the loop.
        for (eventSet in synchronized(eventSets) { eventSets.values.filterNotNull() }) {
            if (event in eventSet.syncronEventNames) {
                eventSet.callEvent(event, false)
            }
            if (event in eventSet.mainThreadEventNames) {
                // Main-thread calls run later, after dispatch has returned.
                ThreadUtils.postToMainThread { eventSet.callEvent(event, true) }
            }
        }
    }

    // The generated accessor of a class is "<package>.$<SimpleName>_EventAccessor"; a class without one has no bindings.
    private fun eventSetOf(obj: Any): `$EventSet`? = synchronized(eventSets) {
        eventSets.getOrPut(obj.javaClass) {
            try {
                val type = obj.javaClass
                (Class.forName("${type.`package`!!.name}.\$${type.simpleName}_EventAccessor").newInstance() as `$EventSet`)
                        .also { it.bind(this, firedEvents) }
            } catch (e: ClassNotFoundException) {
                null
            }
        }
    }

    companion object {
        // Lets UI elements that get only a resource id load it.
        internal lateinit var appContext: Context
    }
}
