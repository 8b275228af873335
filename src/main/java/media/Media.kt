/*
 * A titled result item, a code-and-payload holder, and a listener that receives both plus an
 * optional ErrorInfo.
 */
package media

import diagnostics.ErrorInfo

data class ResultItem(val title: String)

class ResultHolder(val code: Int, val payload: Any?)

fun interface ResultListener {
    fun onResult(code: Int, payload: Any?, error: ErrorInfo?)
}
