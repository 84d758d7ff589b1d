/*
 * A second, separate no-argument function object that triggers the updater's download.
 */
package mess.android.ui

import mess.client.Updater

/** Same as [DownloadUpdate]. */
class DownloadUpdateSecond(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.download()
    }
}
