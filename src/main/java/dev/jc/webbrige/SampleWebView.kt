package dev.jc.webbrige

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The WebViewClient of the web views, which keeps pages inside the app and knows the checklist
 * (home) pages.
 */
class SampleWebView(val webView: WebView, val checklist: Array<String>) : WebViewClient() {

    /** True when the url is one of the checklist (home) pages. */
    fun isChecklist(url: String?): Boolean {
        // This is an exact string match. A null URL, or one that differs only by a trailing slash
        // or query, is not a checklist page.
        return url in checklist
    }
}
