package P0

import I2.LoadListener
import android.content.Context
import android.net.Uri
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** What a font load needs: the context to find the provider from. */
class LoaderHolder(@JvmField val context: Context)

/** A loader's [executor], set and read under [lock]. */
open class LoaderState {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null
}

fun interface FontLoader {
    fun load(callback: LoadCallback)
}

interface AudioCallback

/** Reads the font that the provider at [authority] serves, on the loader's executor. */
class ProviderLoader(private val context: Context, private val authority: String) : LoaderState(), FontLoader {
    override fun load(callback: LoadCallback) {
        val worker = synchronized(lock) { executor!! }
        worker.execute {
            try {
                val uri = Uri.Builder().scheme("content").authority(authority).build()
                callback.onLoaded(ByteBuffer.wrap(context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
            } catch (e: Exception) {
                callback.onFailed(e)
            }
        }
    }
}

/** Hands the load's outcome to [listener]; the [worker] pool served this load alone and is shut down after. */
class LoadCallback(private val listener: LoadListener, private val worker: ThreadPoolExecutor) {
    fun onLoaded(font: ByteBuffer) {
        try { listener.onLoaded(font) } finally { worker.shutdown() }
    }

    fun onFailed(e: Throwable) {
        try { listener.onFailure(e) } finally { worker.shutdown() }
    }
}
