// Stand-in for WebRTC's EglRenderer, a renderer that is not rebuilt: only its frame listeners.
package org.webrtc

import java.util.concurrent.CountDownLatch

class EglRenderer {
    val frameListeners = ArrayList<FrameListener>()

    /**
     * Empty here, unlike WebRTC, where it declares onFrame(Bitmap).
     */
    interface FrameListener

    companion object {
        @JvmStatic
        fun e(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
            renderer.frameListeners.remove(listener)
            latch.countDown()
        }
    }
}
