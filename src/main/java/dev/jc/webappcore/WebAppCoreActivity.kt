package dev.jc.webappcore

import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import dev.jc.webbrige.CommonWebChromeClient
import dev.jc.webbrige.SampleWebView
import dev.jc.webbrige.WebActivity

/**
 * Base of a screen that shows a web app: sets the web view up, loads the start URL, handles Back
 * and the page's file chooser, and gives the page a JavaScript bridge named by name().
 */
abstract class WebAppCoreActivity : AppCompatActivity(), WebActivity {

    /**
     * Read inside initWeb and onActivityResult, so subclasses must have it ready before initWeb is
     * called.
     */
    abstract val commonWebChromeClient: CommonWebChromeClient

    /**
     * Must already hold the web view set up here, because onBackPressed reads its current URL.
     */
    abstract val sampleWebView: SampleWebView

    abstract fun loadUrl(url: String)

    abstract fun initUrl(): String

    abstract fun appVersion(): String

    abstract fun uuid(): String

    abstract fun isOpenPopup(): Boolean

    abstract fun closePopup()

    abstract fun goBack()

    abstract fun canGoBack(): Boolean

    /** Back with no popup, not on a checklist page and no history to go back to. */
    abstract fun onBackKeyPressed()

    /** The name the page reaches the JavaScript bridge by. */
    abstract fun name(): String

    /** Called once the layout holding the web view exists. */
    fun initWeb(webView: WebView) {
        // JavaScript, automatic window opening and multiple windows must all be on for the chrome
        // client's onCreateWindow to get page popups.
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = sampleWebView
        webView.webChromeClient = commonWebChromeClient
        // The bridge is added before the first load, so the start page can already see it under
        // name().
        webView.addJavascriptInterface(Bridge(), name())
        initLoad(intent)
    }

    /**
     * Subclasses can override this to choose the first URL from the launching intent. By default
     * the intent is ignored.
     */
    open fun initLoad(intent: Intent) {
        loadUrl(initUrl())
    }

    override fun onBackPressed() {
        when {
            // The popup check comes first, so Back closes an open popup even on a checklist page.
            isOpenPopup() -> closePopup()
            // A checklist page finishes the activity even when the web view still has history.
            sampleWebView.isChecklist(sampleWebView.webView.url) -> finish()
            canGoBack() -> goBack()
            else -> onBackKeyPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes go only to super, so they never reach the page's file
        // chooser.
        if (requestCode == this.requestCode()) {
            // A cancelled chooser gives null here. That still answers the page, so it stops
            // waiting for files.
            commonWebChromeClient.filePathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            )
            // Cleared after answering, because a callback may be answered only once.
            commonWebChromeClient.filePathCallback = null
        }
    }

    /** What the page reads through window.<name()>. */
    private inner class Bridge {

        /**
         * Bridge methods run on a WebView background thread, not on the main thread.
         */
        @JavascriptInterface
        fun appVersion(): String = this@WebAppCoreActivity.appVersion()

        @JavascriptInterface
        fun uuid(): String = this@WebAppCoreActivity.uuid()
    }
}
