/*
 * Sets up the dependency graph at startup: Koin modules for the Retrofit Api, EndPoint and Storage
 * singletons are registered in onCreate after Firebase is initialised. The Storage module is built
 * inside onCreate because it needs the running Application as its context.
 */
package core

import android.app.Application
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import core.api.Api
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.io.IOException

@Suppress("unused")
class App : Application() {

    private val apiModule = module {

        // Built once, on first injection, with a default OkHttp client and the base URL from a new
        // EndPoint instance.
        single<Api> {

            val client = OkHttpClient.Builder().build()

            Retrofit.Builder()
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(EndPoint().BASE_URL)
                .build()
                .create(Api::class.java)

        }

    }

    private val endPointModule = module {
        single<EndPoint> { EndPoint() }
    }

    fun getApiModule() = apiModule

    fun getEndPointModule() = endPointModule


    /**
     * Writes the request body into an in-memory buffer and reads it back as UTF-8. A null body
     * gives an empty string, and an IOException gives the fixed fallback text.
     */
    fun bodyToString(request: Request): String {

        return try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            copy.body()?.writeTo(buffer)
            buffer.readUtf8()
        } catch (e: IOException) {
            "did not work"
        }

    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        // Turns off remote debugging of WebView contents for the whole process.
        WebView.setWebContentsDebuggingEnabled(false)

        val storageModule = module {
            single<Storage> { Storage(this@App) }
        }


        val modules = listOf(
            getEndPointModule(),
            getApiModule(),
            storageModule
        )

        startKoin {
            this.modules(modules)
        }

    }


}
