/*
 * Holds one string token as a read-only value.
 */
package core.api

/**
 * Two keys are equal and hash alike when their tokens match.
 */
data class RegisterKey(val token: String)
