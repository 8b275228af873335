/*
 * CallbackHolder gives access to a QueueRegistry; SessionOptions is an empty options type.
 */
package playback

import tracking.QueueRegistry

class CallbackHolder(val registry: QueueRegistry)

class SessionOptions
