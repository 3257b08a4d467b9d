package dev.jc.webbrige

import android.app.Activity
import android.view.View

/**
 * What CommonWebChromeClient calls back into: load progress, popup windows and the file chooser.
 */
interface WebActivity {

    /**
     * Progress from 0 to 100, as the chrome client reports it.
     */
    fun onChangedProgress(progress: Int)

    fun onAddedView(view: View)

    /**
     * Called with the tag "newWebView" when a page closes its popup window.
     */
    fun onRemovedView(tag: String)

    /** The request code the page's file chooser is started with. */
    fun requestCode(): Int

    /**
     * The activity that starts the file chooser and receives its result.
     */
    fun activity(): Activity
}
