/*
 * Creates and caches one state object per class and routes dispatched events to registered
 * listeners by reflection. A listener's public OnEvent methods are found once per class and
 * invoked with the state whenever their event names include the dispatched one.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.pesdk.annotations.OnEvent

/**
 * Holds the one instance of each state of an editor and carries their events to the registered
 * objects' [OnEvent] methods.
 */
class StateHandler(val context: Context) {
    private val states = HashMap<Class<*>, Any>()
    private val listeners = CopyOnWriteArrayList<Any>()
    // Looked up once per class: render requests are dispatched on every frame and touch.
    private val eventMethods = ConcurrentHashMap<Class<*>, List<Pair<Method, Array<out String>>>>()

    operator fun <T : Any> get(type: Class<T>): T = synchronized(states) {
        // A state is created on first use, with this handler, so it can dispatch its own events.
        type.cast(states.getOrPut(type) { type.getConstructor(StateHandler::class.java).newInstance(this) })
    }

    fun register(listener: Any) {
        // A listener registered twice is called once.
        listeners.addIfAbsent(listener)
    }

    fun unregister(listener: Any) {
        listeners.remove(listener)
    }

    fun dispatch(event: String, state: Any) {
        for (listener in listeners) {
            val methods = eventMethods.getOrPut(listener.javaClass) {
                listener.javaClass.methods.mapNotNull { method -> method.getAnnotation(OnEvent::class.java)?.let { method to it.value } }
            }
            for ((method, events) in methods) {
                // Event names match by exact string, and the method must accept the state's type.
                if (event in events) method.invoke(listener, state)
            }
        }
    }
}
