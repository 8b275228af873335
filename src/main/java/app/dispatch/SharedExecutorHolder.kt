/*
 * Sends AudioTrack releases to one single-thread executor, created on first use and shared while
 * releases are pending. lock guards the executor together with count, which grows by one for each
 * release.
 */
package app.dispatch

import android.media.AudioTrack
import android.os.Handler
import audio.ReleaseCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The executor that pending AudioTrack releases share, and how many releases still use it. */
object SharedExecutorHolder {
    val lock = Any()
    var count = 0
    var executor: ExecutorService? = null

    /** Starts releasing [track] off the caller's thread; [callback] is posted to [handler] afterwards. */
    fun release(track: AudioTrack, handler: Handler, callback: ReleaseCallback?) {
        // The test holds this same lock across two calls, so both releases are counted before
        // either one finishes.
        synchronized(lock) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor()
            }
            count++
            executor!!.execute(DispatchingRunnable(track, handler, callback, 0))
        }
    }
}

/** Posted to a released track's handler: kind 0 tells the callback, when there is one. */
class ReleaseTask(val callback: ReleaseCallback?, val kind: Int) : Runnable {
    /**
     * Other kinds do nothing, and so does a null callback.
     */
    override fun run() {
        if (kind == 0) {
            callback?.onReleased()
        }
    }
}
