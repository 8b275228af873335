// Stand-in for WebRTC's VideoFileRenderer, a renderer that is not rebuilt: writes I420 frames to its output.
package org.webrtc

import java.io.OutputStream

/**
 * Takes a stream, unlike WebRTC's, which takes a file path and dimensions.
 */
class VideoFileRenderer(val output: OutputStream) {
    companion object {
        @JvmStatic
        fun d(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
            renderer.output.write("FRAME\n".toByteArray())
            renderer.output.write(buffer.dataY)
            renderer.output.write(buffer.dataU)
            renderer.output.write(buffer.dataV)
            buffer.release()
        }
    }
}
