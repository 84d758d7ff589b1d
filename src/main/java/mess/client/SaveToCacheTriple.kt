/*
 * Packs chats, messages and drafts unchanged into one Triple.
 */
package mess.client

import mess.shared.ChatDto

private class SaveToCacheTriple {
    /**
     * Stores the given references as they are; nothing is copied.
     */
    suspend operator fun invoke(chats: List<ChatDto>, messages: Map<Long, ChatMessages>, drafts: Map<Long, String>): Triple<List<ChatDto>, Map<Long, ChatMessages>, Map<Long, String>> = Triple(first = chats, second = messages, third = drafts)
}
