/*
 * Reads an emoji font's bytes from a content provider on a supplied executor and reports them to
 * an EmojiLoadCallback. FontLoadListener wraps such a callback so that a worker pool shuts down
 * once the outcome is delivered.
 */
package fontprovider

import android.content.Context
import android.net.Uri
import loader.EmojiLoadCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

interface FontLoader {
    fun load(listener: EmojiLoadCallback)
}

/** The font of the provider under [authority], read on the [executor] set under [lock]. */
class FontRequestResult(val context: Context, val authority: String) : FontLoader {
    val lock = Any()
    var executor: Executor? = null

    override fun load(listener: EmojiLoadCallback) {
        // executor must be set before load is called; a null one throws on the caller's thread
        // before anything is queued.
        val executor = synchronized(lock) { executor!! }
        executor.execute {
            // A failed open, a null stream and a failed read all end in onFailure, and use closes
            // the stream either way.
            runCatching {
                context.contentResolver.openInputStream(Uri.parse("content://$authority/emoji"))!!
                    .use { it.readBytes() }
            }.fold(listener::onLoaded, listener::onFailure)
        }
    }
}

/** Hands the font or the failure to [delegate], then shuts [worker] down: the load is over. */
class FontLoadListener(val delegate: EmojiLoadCallback, val worker: ThreadPoolExecutor) : EmojiLoadCallback {
    override fun onLoaded(font: ByteArray) {
        delegate.onLoaded(font)
        worker.shutdown()
    }

    override fun onFailure(throwable: Throwable) {
        delegate.onFailure(throwable)
        worker.shutdown()
    }
}
