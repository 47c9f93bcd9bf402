package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Holds the one instance of each state of an editor and carries their events to the registered
 * objects' [OnEvent] methods.
 */
class StateHandler(val context: Context) {
    private val states = HashMap<Class<*>, Any>()
    private val listeners = CopyOnWriteArrayList<Any>()

    operator fun <T : Any> get(type: Class<T>): T = synchronized(states) {
        // A state is created on first use, with this handler, so it can dispatch its own events.
        type.cast(states.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })
    }

    fun register(listener: Any) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregister(listener: Any) {
        listeners.remove(listener)
    }

    fun dispatch(event: String, state: Any) {
        for (listener in listeners) {
            for (method in listener.javaClass.methods) {
                if (method.getAnnotation(OnEvent::class.java)?.value?.contains(event) == true) {
                    method.invoke(listener, state)
                }
            }
        }
    }
}
