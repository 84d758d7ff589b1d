package mess.ui

import mess.shared.SharedKind

/** Вкладки профиля: участники плюс три вида вложений. */
enum class ProfileTab(val label: String, val kind: SharedKind?) {
    /**
     * MEMBERS has no SharedKind because it lists people, not attachments.
     */
    MEMBERS("Участники", null),
    MEDIA("Медиа", SharedKind.MEDIA),
    FILES("Файлы", SharedKind.FILES),
    LINKS("Ссылки", SharedKind.LINKS),
}
