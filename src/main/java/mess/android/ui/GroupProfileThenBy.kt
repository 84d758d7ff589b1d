/*
 * Sorts members by the base order and uses display name only to break ties.
 */
package mess.android.ui

import mess.shared.MemberDto

internal class GroupProfileThenBy(
    private val base: Comparator<MemberDto>,
) : Comparator<MemberDto> {
    override fun compare(o1: MemberDto, o2: MemberDto): Int {
        val first = base.compare(o1, o2)
        if (first != 0) return first
        // compareValues ranks null below non-null.
        return compareValues(o1.displayName, o2.displayName)
    }
}
