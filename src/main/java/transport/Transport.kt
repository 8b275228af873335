/*
 * A context names its backend. Events compare by payload and backend, so stamping an event changes
 * its equality.
 */
package transport

data class TransportContext(val backendName: String)

/** An event; [backend] names the backend it was made for. */
data class EventData(val payload: String, val backend: String? = null)
