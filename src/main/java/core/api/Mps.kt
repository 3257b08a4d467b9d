/*
 * Holds nullable string metadata fields for the mps section of MapData.
 */
package core.api

data class Mps(
    val appid: String?,
    val seqno: String?,
    val sender: String?,
    val senddate: String?,
    val db_in: String?,
    val pushkey: String?,
    val sms: String?
)
