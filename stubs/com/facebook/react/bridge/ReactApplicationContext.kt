// Stand-in for React Native's application context.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

/**
 * Extends ContextWrapper directly, unlike React Native, where ReactContext sits between them.
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base)
