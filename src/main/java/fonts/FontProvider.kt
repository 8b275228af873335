/*
 * Finds a content provider that answers the emoji font action and wraps its authority in a
 * FontRequestResult. It returns null when no provider qualifies.
 */
package fonts

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import fontprovider.FontLoader
import fontprovider.FontRequestResult

class ProviderResult(val value: FontLoader)

object FontProvider {
    fun find(context: Context): ProviderResult? {
        // Only a provider from an app flagged FLAG_SYSTEM counts, and the first such provider in
        // query order wins.
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .map { it.providerInfo }
            .firstOrNull { it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            ?: return null
        return ProviderResult(FontRequestResult(context, provider.authority))
    }
}
