/*
 * Closed set of file-icon states; only Loading carries a progress value.
 */
package mess.ui

sealed interface FileIcon {
    data object Download : FileIcon
    data object Gone : FileIcon
    data class Loading(val progress: Float) : FileIcon
    data object Ready : FileIcon
}
