/*
 * Snapshots a map or string set into a read-only copy.
 */
@file:JvmName("FilterSavedStateKt")

package calvavo.api.search

import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet

/**
 * The linked copy keeps the source's iteration order.
 */
internal fun <K, V> Map<K, V>.copyMap(): Map<K, V> =
    Collections.unmodifiableMap(LinkedHashMap(this))

internal fun Set<String>.copySet(): Set<String> =
    Collections.unmodifiableSet(LinkedHashSet(this))
