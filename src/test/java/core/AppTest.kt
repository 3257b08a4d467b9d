/*
 * Checks what starting App sets up (the Koin graph and Firebase) and how its helpers answer for
 * storage, device id, version, density bucket, URL encoding and request bodies. Every test uses
 * the one App that Robolectric created.
 */
package core

import android.provider.Settings
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import core.DefaultDataBindingComponent.url
import core.api.Api
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

class AppTest : RobolectricTest() {

    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun startCreatesKoinGraphAndFirebase() {
        // Koin's get throws when a type has no definition, so each assert also checks that the
        // binding exists.
        val koin = GlobalContext.get()
        assertNotNull(koin.get<EndPoint>())
        assertNotNull(koin.get<Api>())
        assertNotNull(koin.get<Storage>())
        assertEquals(app, FirebaseApp.getInstance().applicationContext)
    }

    @Test
    fun storageLoadsSavedValueAndNullForUnknownKey() {
        val storage = Storage(app)
        storage.save("token", "abc")
        // A second Storage on the same context reads the saved value, so values outlive the
        // instance that wrote them.
        assertEquals("abc", Storage(app).load("token"))
        assertNull(storage.load("never-saved"))
    }

    @Test
    fun generateUuidIsStableForRealIdAndRandomForBrokenId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f2a6b1c9d8e7f60")
        assertEquals(app.generateUuid(), app.generateUuid())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // With the second ANDROID_ID value, two calls must differ, so generateUuid cannot derive
        // the id from that value alone.
        assertNotEquals(app.generateUuid(), app.generateUuid())
    }

    @Test
    fun deviceHelpers() {
        assertEquals("1.0", app.applicationVersion())
        val metrics = app.resources.displayMetrics
        val buckets = listOf(1.5f to "hdpi", 2f to "xhdpi", 3f to "xxhdpi", 3.5f to "xxxhdpi")
        for ((density, bucket) in buckets) {
            metrics.density = density
            assertEquals(bucket, app.dpi())
        }
        // Spaces become + and & becomes %26, as in form encoding.
        assertEquals("a+b%26c", "a b&c".urlEncode())
    }

    @Test
    fun bodyToStringGivesPostBodyOrEmpty() {
        val post = Request.Builder().url("http://localhost/")
            .post(RequestBody.create(MediaType.parse("text/plain"), "q=1")).build()
        assertEquals("q=1", app.bodyToString(post))
        // A request with no body must give the empty string rather than fail.
        assertEquals("", app.bodyToString(Request.Builder().url("http://localhost/").build()))
    }

    @Test
    fun urlBindingAdapterLoadsUrl() {
        val webView = WebView(app)
        webView.url("http://localhost/page")
        assertEquals("http://localhost/page", shadowOf(webView).lastLoadedUrl)
    }
}
