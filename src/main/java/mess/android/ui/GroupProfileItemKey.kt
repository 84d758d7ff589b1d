/*
 * Maps a list index to the key computed for the member at that index.
 */
package mess.android.ui

import mess.shared.MemberDto

internal class GroupProfileItemKey(
    private val key: (Any) -> Any,
    private val items: List<MemberDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
