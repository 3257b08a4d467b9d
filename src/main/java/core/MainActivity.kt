/*
 * Hosts the shop's web pages in the bound WebView and supplies WebAppCoreActivity with the views,
 * start URL and device identifiers that it asks for through these overrides. onCreate assigns the
 * binding, and almost everything else reads it, so no override that touches views may run before
 * onCreate. The start URL carries the token that SplashActivity saved. When the launching intent
 * has a "json" extra, initLoad reports it to the api together with the device id.
 */
package core

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.locknlockmall.databinding.ActivityMainBinding
import core.api.Api
import core.api.MapData
import core.api.PushAction
import dev.jc.webappcore.WebAppCoreActivity
import dev.jc.webbrige.CommonWebChromeClient
import dev.jc.webbrige.SampleWebView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import m.client.push.library.utils.PushUtils
import org.koin.android.ext.android.inject

class MainActivity : WebAppCoreActivity() {

    /**
     * This is lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var databinding: ActivityMainBinding
    private val endPoint: EndPoint by inject()
    private val storage: Storage by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        databinding = DataBindingUtil.setContentView(this, com.locknlockmall.R.layout.activity_main)
        // initWeb can only be given the web view after the binding exists.
        initWeb(databinding.webview)
    }

    override fun onChangedProgress(progress: Int) {
        databinding.progress = progress
    }

    override fun onAddedView(view: View) {
        databinding.webviewLayout.addView(view)
    }

    override fun onRemovedView(tag: String) {
        databinding.webviewLayout.removeView(databinding.webviewLayout.findViewWithTag(tag))
    }

    /**
     * It is lazy because it needs sampleWebView, which in turn needs the binding. Its first read
     * builds both.
     */
    override val commonWebChromeClient: CommonWebChromeClient by lazy {
        CommonWebChromeClient(activity(), sampleWebView)
    }

    override val sampleWebView: SampleWebView by lazy {
        // This wraps the same databinding.webview that loadUrl, goBack and canGoBack use directly.
        SampleWebView(databinding.webview, EndPoint.checklist())
    }

    override fun loadUrl(url: String) {
        databinding.webview.loadUrl(url)
    }

    override fun initUrl(): String {
        val token = storage.load("token")
        // uuid() returns PushUtils.getDeviceId, so the same id fills both the second and the
        // fourth slot of the URL.
        val uuid = uuid()
        val version = appVersion()
        // endPoint.URL is a format string filled in this order: token, uuid, version, device id.
        // A token never saved by the splash screen is passed in empty.
        return String.format(
            endPoint.URL,
            (token ?: "").urlEncode(),
            uuid.urlEncode(),
            version.urlEncode(),
            PushUtils.getDeviceId(applicationContext).urlEncode()
        )
    }

    override fun appVersion(): String {
        return applicationVersion()
    }

    override fun uuid(): String {
        return PushUtils.getDeviceId(applicationContext)
    }

    override fun initLoad(intent: Intent) {
        super.initLoad(intent)
        val data = intent.getStringExtra("json")
        if (data != null) {
            val gson = Gson()
            // Parsing happens before the Rx chain starts, so a parse exception here does not reach
            // the error callback below.
            val mapData = gson.fromJson(data, MapData::class.java)
            val uuid = this.uuid()
            // The request runs on the IO scheduler and both callbacks run on the main thread.
            // Success is only printed and failure only logged, so the page is not told either way.
            api.pushAction(PushAction(mapData, uuid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    println(it)
                }, {
                    it.printStackTrace()
                })
        }
    }

    override fun isOpenPopup(): Boolean {
        // Two children count as the base layout. A third child, such as a view added through
        // onAddedView, counts as an open popup.
        return databinding.webviewLayout.childCount > 2
    }

    override fun closePopup() {
        // findViewWithTag returns the first matching child, so each call closes at most one
        // "newWebView".
        databinding.webviewLayout.removeView(databinding.webviewLayout.findViewWithTag("newWebView"))
    }

    override fun goBack() {
        databinding.webview.goBack()
    }

    override fun canGoBack(): Boolean {
        return databinding.webview.canGoBack()
    }

    override fun onBackKeyPressed() {
        // Reloads the start URL, with the token and device parameters that initUrl fills in.
        databinding.webview.loadUrl(initUrl())
    }

    override fun activity(): MainActivity {
        return this
    }

    override fun name(): String {
        return "locknlockmall"
    }

    override fun requestCode(): Int {
        return 1
    }
    /**
     * Koin resolves this on first use, which happens in initLoad.
     */
    private val api: Api by inject()
}
