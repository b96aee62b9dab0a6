package com.obdaro.android.mln.application.permission

/**
 * Asks for runtime permissions on behalf of presenters and reports the outcome to their listener;
 * the host activity implements it.
 */
interface PermissionManager {
    fun getPermissionStatus(permission: Permission): Permission.Status

    /**
     * True while a request made for this listener has not been answered yet.
     */
    fun isRequesting(listener: OnPermissionStatusListener): Boolean

    /**
     * The outcome comes later through the listener's onPermissionStatus.
     */
    fun requestPermission(permission: Permission, listener: OnPermissionStatusListener)

    interface OnPermissionStatusListener {
        fun onPermissionStatus(permission: Permission, status: Permission.Status)
    }

    enum class Permission {
        /**
         * Location is the only permission handled.
         */
        LOCATION;

        enum class Status {
            UNASKED, GRANTED, DENIED
        }
    }
}
