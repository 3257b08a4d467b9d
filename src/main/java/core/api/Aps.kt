/*
 * Holds nullable string fields for the aps section of MapData.
 */
package core.api

data class Aps(
    val badge: String?,
    val sound: String?,
    val alert: String?,
    val protocol: String?,
    val sub_title: String?
)
