/*
 * Keeps the backends by name together with the scheduler. ScheduleEventTask stores an event under
 * its context and then reports success to the callback.
 */
package scheduling

import backend.EventBackend
import store.SchedulingExecutor
import transport.EventData
import transport.TransportContext
import webview.ResultCallback
import java.util.logging.Logger

class TransportRuntime(val backends: Map<String, EventBackend>, val scheduler: SchedulingExecutor) {
    companion object {
        /**
         * The logger sits on the companion, so every runtime writes to the same named logger.
         */
        val logger: Logger = Logger.getLogger("TransportRuntime")
    }
}

/** Stores [transport] for [context] in the runtime's scheduler. */
class ScheduleEventTask(
    val runtime: TransportRuntime,
    val context: TransportContext,
    val transport: EventData?,
    val callback: ResultCallback?,
    val kind: Int
) : Runnable {
    override fun run() {
        runtime.scheduler.store(context, transport)
        // Success is reported only after store returns; if store throws, cb is never called.
        callback?.cb?.invoke(Result.success(Unit))
    }
}
