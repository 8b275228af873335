/*
 * Reports an error as one severe log line: the code, a colon, the message, a space, then the
 * details.
 */
package errors

import java.util.logging.Logger

object ErrorLogger {
    val logger: Logger = Logger.getLogger("ErrorLogger")

    fun report(code: String, message: String?, details: Any?) {
        logger.severe("$code: $message $details")
    }
}
