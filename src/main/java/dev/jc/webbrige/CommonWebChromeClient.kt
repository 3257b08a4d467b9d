/*
 * Passes the page's load progress, popup windows and file chooser on to the WebActivity. A popup
 * is a new WebView that is set up like the main view and added under the tag "newWebView". Its
 * file chooser callback is held in filePathCallback until the activity hands the result back.
 */
package dev.jc.webbrige

import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Reports load progress, opens a page's popup window as a new web view tagged "newWebView" and
 * starts the page's file chooser.
 */
class CommonWebChromeClient(
    private val webActivity: WebActivity,
    private val sampleWebView: SampleWebView
) : WebChromeClient() {

    /** Kept until the file chooser's result comes back to the activity. */
    var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        webActivity.onChangedProgress(newProgress)
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        // The popup gets the same settings and clients as the main view, so it can open its own
        // popups and file choosers.
        val newWebView = WebView(view.context)
        newWebView.settings.javaScriptEnabled = true
        newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        newWebView.settings.setSupportMultipleWindows(true)
        newWebView.webViewClient = sampleWebView
        newWebView.webChromeClient = this
        newWebView.tag = "newWebView"
        webActivity.onAddedView(newWebView)
        // Putting the new view into the transport and sending the message lets WebView load the
        // popup's page into it. Returning true says a window was made.
        val transport = resultMsg.obj as WebView.WebViewTransport
        transport.webView = newWebView
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        // The view is removed by the shared tag, not by the closing view itself, so the activity
        // chooses which one goes when several are open.
        webActivity.onRemovedView("newWebView")
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // A second chooser opened before the result comes back replaces the held callback.
        this.filePathCallback = filePathCallback
        // The activity's onActivityResult only handles this result when the request code matches
        // this one.
        webActivity.activity().startActivityForResult(fileChooserParams.createIntent(), webActivity.requestCode())
        return true
    }
}
