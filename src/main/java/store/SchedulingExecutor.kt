/*
 * Passes tasks straight to the wrapped executor and records events for each transport context in
 * arrival order.
 */
package store

import transport.EventData
import transport.TransportContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/** Runs scheduling tasks on [executor] and keeps the events scheduled for each context. */
class SchedulingExecutor(val executor: Executor) {
    val events = ConcurrentHashMap<TransportContext, MutableList<EventData?>>()

    fun execute(task: Runnable) = executor.execute(task)

    fun store(context: TransportContext, event: EventData?) {
        // computeIfAbsent creates each context's list once, even under concurrent calls. The
        // copy-on-write list lets readers iterate while events are added, and null events are
        // kept.
        events.computeIfAbsent(context) { CopyOnWriteArrayList() }.add(event)
    }
}
