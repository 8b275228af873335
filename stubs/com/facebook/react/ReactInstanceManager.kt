// Stand-in for React Native's ReactInstanceManager member that kind 11 calls; react-android has no `f`.
package com.facebook.react

import com.facebook.react.bridge.ReactApplicationContext

class ReactInstanceManager {
    companion object {
        @JvmStatic
        fun f(manager: ReactInstanceManager, listeners: Array<ReactInstanceEventListener>, context: ReactApplicationContext) {
            listeners.forEach { it.onReactContextInitialized(context) }
        }
    }
}

fun interface ReactInstanceEventListener {
    fun onReactContextInitialized(context: ReactApplicationContext)
}
