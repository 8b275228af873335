/*
 * Carries only a message, which result listeners receive as their error argument.
 */
package diagnostics

class ErrorInfo(val message: String)
