/*
 * Gives every chat a null key, whatever its fields hold.
 */
package mess.android.ui

import mess.shared.ChatDto

object ChatListDefaultKey : (ChatDto) -> Any? {
    override fun invoke(chat: ChatDto): Any? = null
}
