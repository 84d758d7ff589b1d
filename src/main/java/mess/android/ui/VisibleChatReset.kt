/*
 * On dispose, clears the app's visible chat only if it still names this chat.
 */
package mess.android.ui

import androidx.compose.runtime.DisposableEffectResult
import mess.android.MessApplication

internal class VisibleChatReset(private val app: MessApplication, private val chatId: Long)
    : DisposableEffectResult {
    override fun dispose() {
        if (app.visibleChatId == chatId) app.visibleChatId = null
    }
}
