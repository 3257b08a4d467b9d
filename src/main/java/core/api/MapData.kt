/*
 * Groups optional mps and aps sections and an EXT string for PushAction.
 */
package core.api

data class MapData(
    val mps: Mps?,
    val aps: Aps?,
    val EXT: String?
)
