/*
 * Retrofit endpoints returning RxJava observables: a splash request keyed by device, and
 * pushAction, which posts a PushAction body.
 */
package core.api

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface Api {
    @GET("/api/splash")
    fun splash(
        @Query("os") os: String = "A",
        @Query("device") device: String
    ): Observable<SplashResult>

    @POST("api/pushAction")
    fun pushAction(
        @Body pushAction: PushAction
    ) : Observable<BaseResult>
}
