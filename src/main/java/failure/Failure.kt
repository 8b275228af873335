/*
 * A code-and-payload result, plus a lambda-friendly listener that receives both along with an
 * optional exception.
 */
package failure

class FailureResult(val code: Int, val payload: Any?)

fun interface FailureListener {
    fun onFailure(code: Int, payload: Any?, error: Exception?)
}
