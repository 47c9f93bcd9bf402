/*
 * Pools reusable objects and groups them. obtain takes a pooled or new object and resets it, and
 * release puts it back. A RecyclerMark collects objects so that one recycle call returns them all.
 */
package ly.img.android.pesdk.backend.model.chunk

interface Recyclable {
    fun recycle()
}

/**
 * A small synchronized pool: obtained objects come back reset, and an object recycled twice is
 * kept once, so two callers never share it.
 */
open class RecyclerPool<T : Any>(private val create: () -> T, private val reset: (T) -> Unit) {
    private val pool = ArrayList<T>()

    @Synchronized
    fun obtain(): T = (pool.removeLastOrNull() ?: create()).also(reset)

    /**
     * The cast requires the pooled type to implement Recyclable.
     */
    fun obtainIn(mark: RecyclerMark): T = obtain().also { mark.add(it as Recyclable) }

    @Synchronized
    fun release(value: T) {
        // Once 64 objects are pooled, a released one is dropped.
        if (pool.size < 64 && pool.none { it === value }) pool.add(value)
    }
}

/**
 * Collects objects obtained for one call, so they are all recycled at its end.
 */
class RecyclerMark : Recyclable {
    private val items = ArrayList<Recyclable>()

    fun add(item: Recyclable) {
        items.add(item)
    }

    override fun recycle() {
        items.forEach { it.recycle() }
        items.clear()
        release(this)
    }

    companion object : RecyclerPool<RecyclerMark>(::RecyclerMark, { it.items.clear() })
}
