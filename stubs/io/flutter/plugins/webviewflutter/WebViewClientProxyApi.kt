// Stand-in for the webview_flutter plugin's client proxy API: hands each request a client sees on to Dart; with no engine here, Dart's side is [requests].
package io.flutter.plugins.webviewflutter

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewClientProxyApi {
    /** The URLs of the requests handed on, in order. */
    @JvmField val requests = ArrayList<String>()

    fun requestLoading(client: WebViewClient, view: WebView, request: WebResourceRequest) {
        // The client and view go unused; Flutter's API sends all three to Dart, while here only
        // the URL is kept.
        requests.add(request.url.toString())
    }

    class WebViewClientImpl(@JvmField val api: WebViewClientProxyApi) : WebViewClient() {
        companion object {
            fun handOnRequest(client: WebViewClientImpl, view: WebView, request: WebResourceRequest) = client.api.requestLoading(client, view, request)
        }
    }

    class WebViewClientCompatImpl(@JvmField val api: WebViewClientProxyApi) : WebViewClient() {
        companion object {
            fun handOnRequest(client: WebViewClientCompatImpl, view: WebView, request: WebResourceRequest) = client.api.requestLoading(client, view, request)
        }
    }
}
