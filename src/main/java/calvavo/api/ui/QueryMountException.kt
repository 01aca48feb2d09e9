/*
 * Exception that carries the handle of a query view whose mount failed.
 */
package calvavo.api.ui

class QueryMountException internal constructor(
    val cleanup: QueryViewHandle,
    cause: Throwable,
) : RuntimeException("query_mount_cleanup_unresolved", cause)
