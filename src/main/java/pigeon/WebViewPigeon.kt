/*
 * Builds a call's argument list in a fixed order: client, web view, then request.
 */
package pigeon

import android.webkit.WebView
import webview.WebViewHolder

object WebViewPigeon {
    fun createRequest(client: WebViewHolder, webView: WebView, request: Any): List<Any?> =
        listOf(client, webView, request)
}
