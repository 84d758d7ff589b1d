package mess.client

/**
 * An application error reported by the server. Carries the HTTP [status] and the
 * machine-readable [code] so callers can branch on it.
 */
class ApiError(val status: Int, val code: String, message: String) : Exception(message)
