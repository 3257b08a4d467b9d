/*
 * Holds server addresses: a base URL that a system property can override, and a home API URL
 * template.
 */
package core

import android.os.Build

class EndPoint {

    companion object {
        @JvmStatic
        fun checklist() =
            arrayOf(
                "https://app.retailhub.example/",
                "https://m.app.retailhub.example/"
            )
    }

    val BASE_URL = System.getProperty("locknlockmall.baseUrl", "https://www.retailhub.example")
    /**
     * The four %s slots are left for formatting, and the SDK level is appended once at
     * construction.
     */
    val URL = BASE_URL + "/api/apphome?token=%s&uuid=%s&ver=%s&cuid=%s&os=A&os_ver=" + Build.VERSION.SDK_INT

}
