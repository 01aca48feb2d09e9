/*
 * Plain holder of a root identity, key, action id and revision.
 */
package calvavo.api.ui

class UiTreeAction(
    val rootIdentity: Long,
    val key: String,
    val actionId: String,
    val revision: Long
)
