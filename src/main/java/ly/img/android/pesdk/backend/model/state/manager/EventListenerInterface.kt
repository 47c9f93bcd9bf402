/*
 * Receives the name of each event fired by settings objects it was added to.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface EventListenerInterface {
    fun onStateChangeEvent(event: String)
}
