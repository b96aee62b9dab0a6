/*
 * Small extension helpers for settings lookup, Gson parsing, enum-name parsing and Guava immutable
 * copies. The try and enum variants return null on failure instead of throwing.
 */
package com.obdaro.android.mln.kotlin

import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.util.AppSettings
import com.obdaro.mlndata.network.util.OkUtil
import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.google.gson.Gson
import java.util.Locale

private inline fun <reified R> String.parseJson(gson: Gson = OkUtil.gson()): R {
    return gson.fromJson(this, R::class.java)
}

/**
 * Catches any Throwable, not only parse errors, so bad JSON gives null.
 */
private inline fun <reified R> String.tryParseJson(gson: Gson = OkUtil.gson()): R? {
    return try {
        gson.fromJson(this, R::class.java)
    } catch (t: Throwable) {
        null
    }
}

fun SettingRetriever.getSetting(@AppSettings.Key key: String): String? {
    return this.getSettingForKey(key).orNull()
}

/**
 * The mapper runs only when the setting is present. A missing key returns null without calling it.
 */
fun <R> SettingRetriever.getSetting(@AppSettings.Key key: String, mapper: (String) -> R): R? {
    return getSetting(key)?.let { mapper(it) }
}

private inline fun <reified E : Enum<E>> String.toEnumValue(): E? {
    return try {
        enumValueOf<E>(this)
    } catch (ex: IllegalArgumentException) {
        null
    }
}

/**
 * Guava rejects null elements, so a list holding null throws here. The map version throws on null
 * keys or values.
 */
fun <E> List<E>.immutableCopy(): List<E> {
    return ImmutableList.copyOf(this)
}

fun <K, V> Map<K, V>.immutableCopy(): Map<K, V> {
    return ImmutableMap.copyOf(this)
}

/**
 * Upper-cases with Locale.US before matching, so lower-case names still match whatever the device
 * locale is. A null name gives null, while toEnumValue needs the exact constant name.
 */
private inline fun <reified E : Enum<E>> enumParse(name: String?): E? {
    return name?.let {
        try {
            enumValueOf<E>(name.toUpperCase(Locale.US))
        } catch (ex: IllegalArgumentException) {
            null
        }
    }
}
