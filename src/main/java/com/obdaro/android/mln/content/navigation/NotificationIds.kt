/*
 * Packs each entry's ordinal and a caller id into one notification id.
 */
package com.obdaro.android.mln.content.navigation

enum class NotificationIds {

    MLN_URI_INTENTS_TASK_STACK,
    MLN_PUSH_NOTIFICATION,
    MLN_DELETE_NOTIFICATION,
    AUDIO_NOTIFICATION,
    GROUP_STACK_NOTIFICATION,
    GROUP_STACK_DELETE_NOTIFICATION;

    companion object {
        private val ID_BITS = 20
        private val ID_MASK = (1 shl ID_BITS) - 1
    }

    /**
     * The ordinal sits above bit 20 and only the low 20 bits of id are kept, so
     * MLN_PUSH_NOTIFICATION.getId(5) gives 1048576 + 5 = 1048581.
     */
    fun getId(id: Int = 0) =
            (ordinal shl ID_BITS) + (id and NotificationIds.ID_MASK)
}
