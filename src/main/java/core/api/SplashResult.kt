/*
 * Splash response that adds a url to BaseResult, and its toString prints only the url.
 */
package core.api

class SplashResult(
    val url: String,
    status: Boolean,
    message: String
) : BaseResult(status, message){
    override fun toString(): String {
        return "SplashResult(url='$url')"
    }
}
