/*
 * Persists a single value of type T as a JSON string under one key in a named private
 * SharedPreferences file. Reads parse the string back with Gson using the supplied reflected Type.
 * The context is held weakly, and the preferences file is looked up again on every access.
 */
package com.obdaro.android.mln.push

import android.content.Context
import android.content.SharedPreferences
import com.obdaro.mlndata.channels.utils.JsonRepo
import com.google.gson.Gson
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import java.lang.reflect.Type

class SharedPrefJsonRepo<T>(
        private val gson: Gson,
        private val type: Type,
        context: Context,
        private val prefName: String,
        private val valueKey: String
) : JsonRepo<T> {
    /**
     * Holds the application context weakly. If it has been collected, the prefs getter throws
     * IllegalStateException.
     */
    private val context by WeakRef(context.applicationContext)

    private val prefs: SharedPreferences
        get() {
            val con = context
            return con?.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                    ?: throw IllegalStateException("Unable to open shared preferences, application context gone")
        }

    private var storage: String?
        get() = prefs.getString(valueKey, null)
        set(value) = prefs.edit().putString(valueKey, value).apply()

    override fun put(item: T) {
        storage = gson.toJson(item)
    }

    /**
     * Returns null when nothing has been stored under the key.
     */
    override fun get(): T? = gson.fromJson(storage, type)

    /**
     * Falls back to defaultItem when the key is unset.
     */
    override fun get(defaultItem: T & Any): T & Any = gson.fromJson<T>(storage, type) ?: defaultItem
}
