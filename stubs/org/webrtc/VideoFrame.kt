// Stand-in for WebRTC's VideoFrame and its I420 buffer.
package org.webrtc

/**
 * Takes only a buffer, unlike WebRTC's, which also takes rotation and timestamp.
 */
class VideoFrame(val buffer: I420Buffer) {
    class I420Buffer(val dataY: ByteArray, val dataU: ByteArray, val dataV: ByteArray) {
        var released = false

        fun release() {
            released = true
        }
    }
}
