package mess.android.ui

// Which profile to show: another user (User), a group chat (Group), or the current user's own (Me).
sealed interface ProfileTarget {
    data class User(val userId: Long) : ProfileTarget
    data class Group(val chatId: Long) : ProfileTarget
    /**
     * Holds no id; all Me targets are the same instance.
     */
    data object Me : ProfileTarget
}
