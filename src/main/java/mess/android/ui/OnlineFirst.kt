package mess.android.ui

import mess.shared.MemberDto

/**
 * Orders online members before offline ones.
 */
class OnlineFirst : Comparator<MemberDto> {
    /**
     * Arguments are swapped so true sorts before false; equal status returns 0.
     */
    override fun compare(
        a: MemberDto,
        b: MemberDto,
    ): Int = compareValues(b.online, a.online)
}
