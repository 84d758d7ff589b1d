package mess.client

import java.io.File

/**
 * Whether a newer release exists than the running build, and how far its
 * download has got.
 */
sealed interface UpdateState {
    data object None : UpdateState

    /**
     * Every state except None carries the release it concerns.
     */
    data class Available(val release: AppRelease) : UpdateState

    data class Downloading(val release: AppRelease, val progress: Float) : UpdateState

    /**
     * The download has finished, and file holds it.
     */
    data class Ready(val release: AppRelease, val file: File) : UpdateState

    data class Failed(val release: AppRelease, val reason: String) : UpdateState
}
