/*
 * Null-dropping helpers: parseEnum gives null for missing or unmatched names, and filterNotNull
 * copies a map into a new HashMap.
 */
package com.obdaro.ads.config.data

private inline fun <reified E : Enum<E>> parseEnum(name: String?): E? =
  try {
     name?.let { enumValueOf<E>(it) }
  } catch (e: IllegalArgumentException) {
    null
  }

@PublishedApi
internal fun <KEY, VALUE> Sequence<Map.Entry<KEY, VALUE?>>.filterNotNullEntries(): Sequence<Map.Entry<KEY, VALUE>> =
  mapNotNull { entry ->
    if(entry.key != null && entry.value != null) {
      // Both key and value were just checked non-null, so the cast holds.
      @Suppress("UNCHECKED_CAST")
      entry as Map.Entry<KEY, VALUE>
    } else null
  }
/**
 * For example, {a=1, b=null} becomes {a=1}.
 */
internal fun<KEY, VALUE> Map<KEY, VALUE?>.filterNotNull(): Map<KEY, VALUE> = this.asSequence().filterNotNullEntries().associateTo(HashMap()) { it.key to it.value }
