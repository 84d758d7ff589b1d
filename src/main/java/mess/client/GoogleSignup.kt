package mess.client

/**
 * Result of a Google sign-in that still needs account setup: a [ticket] plus the [email] and [name]
 * of the Google account.
 */
data class GoogleSignup(val ticket: String, val email: String, val name: String)
