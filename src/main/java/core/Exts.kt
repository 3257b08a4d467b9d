/*
 * Context and String extensions that derive a device identifier, the app version name, a screen
 * density bucket and URL-encoded text.
 */
package core

import android.content.Context
import android.provider.Settings
import java.math.BigInteger
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.UUID

/**
 * @return an ID for this device, derived from ANDROID_ID or a random fallback
 */
@Suppress("HardwareIds")
fun Context.generateUuid(): String {
    var androidId: String? = Settings.Secure.getString(
        contentResolver,
        Settings.Secure.ANDROID_ID
    )
    val BROKEN_ANDROID_ID = "9774d56d682e549c"
    if (androidId == null || androidId == BROKEN_ANDROID_ID || androidId.length < 15) { // unusable ANDROID_ID: fall back to a random value
        androidId = BigInteger(64, SecureRandom()).toString(16)
    }
    // Only the ID's hash sets the high bits, and the low bits are always 32, so IDs with equal
    // hashes give the same UUID. With the random fallback, the result differs on each call.
    return UUID(androidId.hashCode().toLong(), 32).toString()
}


fun Context.applicationVersion(): String {
    return packageManager.getPackageInfo(packageName, 0).versionName
}

fun Context.dpi(): String {
    val density = resources.displayMetrics.density
    // Ranges are checked in order with inclusive upper bounds, so density 1.0 gives hdpi and 2.5
    // gives xxhdpi.
    return when {
        density <= 1.5 -> "hdpi"
        density <= 2 -> "xhdpi"
        density <= 3 -> "xxhdpi"
        else -> "xxxhdpi"
    }
}

fun String.urlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}
