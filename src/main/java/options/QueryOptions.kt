/*
 * An empty type passed as a query's options.
 */
package options

class QueryOptions
