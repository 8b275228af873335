/*
 * A named backend whose create stamps an event with its own name and keeps null as null.
 */
package backend

import transport.EventData

open class EventBackend(val name: String) {
    /** Gives [event] in the form this backend sends. */
    open fun create(event: EventData?): EventData? = event?.copy(backend = name)
}
