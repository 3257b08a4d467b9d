/*
 * Open result type holding a status flag and message, extended by SplashResult.
 */
package core.api

open class BaseResult(
    val status: Boolean,
    val message: String
){
    override fun toString(): String {
        return "BaseResult(status=$status, message='$message')"
    }
}
