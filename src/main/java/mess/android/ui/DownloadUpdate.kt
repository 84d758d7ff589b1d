/*
 * Exposes the updater's download step as a plain no-argument function value.
 */
package mess.android.ui

import mess.client.Updater

/** Calls [Updater.download]. */
class DownloadUpdate(private val updater: Updater) : () -> Unit {
    override fun invoke() {
        updater.download()
    }
}
