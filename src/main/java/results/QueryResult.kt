/*
 * A titled query result that equals any other result with the same title.
 */
package results

data class QueryResult(val title: String)
