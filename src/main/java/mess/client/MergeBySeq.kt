package mess.client

import mess.shared.MessageDto

/** Orders messages by server sequence. */
class MergeBySeq : Comparator<MessageDto> {
    /**
     * Same ascending seq order as ForwardBySeq; equal seqs compare as equal.
     */
    override fun compare(o1: MessageDto, o2: MessageDto): Int = compareValues(o1.seq, o2.seq)
}
