/*
 * A single-method interface, so a Kotlin lambda can implement it.
 */
package audio

/** Told once its AudioTrack has been released. */
fun interface ReleaseCallback {
    fun onReleased()
}
