/*
 * Maps a list index to the content type of the member at that index.
 */
package mess.android.ui

import mess.shared.MemberDto

internal class GroupProfileItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<MemberDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
