/*
 * Base of the state models. dispatchEvent sends the event through the handler to the bound
 * accessors first, then to this model's own callbacks in the order they were added. The
 * copy-on-write list lets callbacks be added or removed while an event runs.
 */
package ly.img.android.pesdk.backend.model.state.manager

import java.util.concurrent.CopyOnWriteArrayList

open class StateObservable(val stateHandler: StateHandler) {
    private val callbacks = CopyOnWriteArrayList<EventListenerInterface>()

    fun addCallback(callback: EventListenerInterface) {
        // Adding the same callback twice keeps one entry.
        callbacks.addIfAbsent(callback)
    }

    fun removeCallback(callback: EventListenerInterface) {
        callbacks.remove(callback)
    }

    fun dispatchEvent(event: String) {
        stateHandler.dispatch(event)
        for (callback in callbacks) {
            callback.onStateChangeEvent(event)
        }
    }

    fun <T : StateObservable> getSettingsModel(type: Class<T>): T = stateHandler.getStateModel(type)
}
