/*
 * Creates sessions and queries for a queue and keeps them in QueueCallbacks. SessionConfig and
 * QueryHandler hand out copies of their current metadata or timeline. update and updateQuery store
 * those copies as the cached queue's state. Sessions and queries share TrackedQueue and differ
 * only in the owner and in what state holds.
 */
package tracking

import collections.ItemWrapper
import media.ResultItem
import options.QueryOptions
import playback.SessionOptions
import results.QueryResult

class SessionConfig {
    val values = HashMap<String, String>()

    /**
     * Returns a copy, so later edits to values leave a state that was already pushed unchanged
     * until the next push.
     */
    fun metadata(): Map<String, String> = HashMap(values)
}

class QueryHandler {
    val entries = ArrayList<String>()

    fun timeline(): List<String> = ArrayList(entries)
}

/** A session or query created for a queue; [state] is the metadata or timeline pushed last. */
class TrackedQueue(val owner: Any, val items: ItemWrapper, val first: Any?, val options: Any?) {
    var state: Any? = null
}

class QueueCallbacks {
    var items: Any? = null
    var first: Any? = null
    var current: Any? = null
    var cached: TrackedQueue? = null
    var options: Any? = null

    fun update(metadata: Map<String, String>) {
        // cached must be set first; otherwise !! throws NullPointerException.
        cached!!.state = metadata
    }

    fun updateQuery(timeline: List<String>) {
        cached!!.state = timeline
    }
}

class QueueRegistry(var config: SessionConfig? = null, var handler: QueryHandler? = null) {
    val callbacks = QueueCallbacks()
}

object QueueTracker {
    fun createSession(config: SessionConfig, items: ItemWrapper, first: ResultItem?, options: SessionOptions?) =
        TrackedQueue(config, items, first, options)

    fun createQuery(handler: QueryHandler, items: ItemWrapper, first: QueryResult?, options: QueryOptions?) =
        TrackedQueue(handler, items, first, options)
}
