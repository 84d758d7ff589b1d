package mess.client

import mess.shared.UserDto

/** Outcome of a Google sign-in: an existing account logged in, or a sign-up still to complete. */
sealed interface GoogleOutcome {
    data class SignedIn(val user: UserDto) : GoogleOutcome

    /**
     * Carries the ticket, email and name needed to complete sign-up.
     */
    data class Signup(val signup: GoogleSignup) : GoogleOutcome
}
