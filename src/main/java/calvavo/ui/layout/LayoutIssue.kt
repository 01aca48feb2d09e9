/*
 * Records one layout problem as node, kind and detail strings.
 */
package calvavo.ui.layout

data class LayoutIssue(val node: String, val kind: String, val detail: String)
