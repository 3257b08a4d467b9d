/*
 * Holds an optional title and body, both of which may be null.
 */
package core.api

data class Alert(
    val title: String?,
    val body: String?

)
