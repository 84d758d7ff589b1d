/*
 * Adapts a per-chat key function to index-based lookup over a fixed list.
 */
package mess.android.ui

import mess.shared.ChatDto

class ChatListKeyAt(
    private val key: (ChatDto) -> Any,
    private val items: List<ChatDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
