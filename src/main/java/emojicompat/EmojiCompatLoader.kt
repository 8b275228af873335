/*
 * Holds only an Android Context and has no behaviour of its own.
 */
package emojicompat

import android.content.Context

class EmojiCompatLoader(val context: Context)
