package mess.client

import mess.shared.MessageDto

/** Orders messages by server sequence. */
class ForwardBySeq : Comparator<MessageDto> {
    /**
     * Ascending by seq; equal seqs return 0, so stable sorts keep input order.
     */
    override fun compare(o1: MessageDto, o2: MessageDto): Int = compareValues(o1.seq, o2.seq)
}
