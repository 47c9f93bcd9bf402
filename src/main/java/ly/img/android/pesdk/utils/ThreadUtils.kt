/*
 * Runs tasks on the Android main thread or on named background workers. Each id gets one executor,
 * kept in the map for the life of the process. Its single daemon thread works the queue in order
 * and ends after one idle second; a later task starts a new thread.
 */
package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object ThreadUtils {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Guarded by synchronizing on itself, since HashMap is not thread-safe.
     */
    private val workers = HashMap<String, ThreadPoolExecutor>()

    @JvmStatic
    fun thisIsUiThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * One worker thread per id, so runs of the same id never overlap; the thread ends when idle.
     */
    private fun worker(id: String): ThreadPoolExecutor = synchronized(workers) {
        workers.getOrPut(id) {
            ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue()) { task ->
                Thread(task, id).apply { isDaemon = true }
            }
        }
    }

    abstract class MainThreadRunnable : Runnable {
        fun invoke() {
            mainHandler.post(this)
        }
    }

    abstract class SequencedThreadRunnable(protected val id: String) : Runnable {
        open fun invoke() {
            worker(id).execute(this)
        }
    }

    /**
     * Like [SequencedThreadRunnable], but while one run still waits to start, a further invoke
     * adds no second run: the waiting one will see the newest state anyway.
     */
    abstract class ReplaceThreadRunnable(id: String) : SequencedThreadRunnable(id) {
        private val isWaiting = AtomicBoolean(false)

        override fun invoke() {
            if (isWaiting.compareAndSet(false, true)) {
                worker(id).execute {
                    // Cleared before run, not after, so an invoke during a running pass queues one
                    // more pass that sees the changes made meanwhile.
                    isWaiting.set(false)
                    run()
                }
            }
        }
    }
}
