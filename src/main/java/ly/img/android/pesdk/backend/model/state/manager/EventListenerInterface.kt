/*
 * Receives each event name a StateObservable dispatches, after the handler's synchronous bindings.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface EventListenerInterface {
    fun onStateChangeEvent(event: String)
}
