/*
 * Property delegate; synchronized reads mean concurrent first reads create the value once, and
 * isInvalid runs on every read.
 */
package ly.img.android.pesdk.utils

import kotlin.reflect.KProperty

/**
 * Creates the value on first read, and again whenever [isInvalid] says the current one is stale.
 */
class SingletonReference<T>(private val isInvalid: (T) -> Boolean, private val create: () -> T) {
    /**
     * UNSET, not null, marks the empty state, so a null from create is cached like any other
     * value.
     */
    private var value: Any? = UNSET

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val current = value
        if (current === UNSET || isInvalid(current as T)) {
            value = create()
        }
        return value as T
    }

    private object UNSET
}
