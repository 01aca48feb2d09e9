/*
 * Lists two scroll policies, KEEP_ANCHOR and START.
 */
package calvavo.api.ui

@RefitUiExperimental
public enum class ItemScrollPolicy { KEEP_ANCHOR, START }
