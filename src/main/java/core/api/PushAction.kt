/*
 * Request body for pushAction, pairing the push map data with a uuid.
 */
package core.api

data class PushAction(
    val map : MapData,
    val uuid : String
)
