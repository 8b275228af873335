/*
 * Gives a query task access to the QueueRegistry it works on.
 */
package query

import tracking.QueueRegistry

class QueryHolder(val registry: QueueRegistry)
