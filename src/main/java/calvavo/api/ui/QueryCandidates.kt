/*
 * Holds one revision's candidate rows for a query and checks them on construction.
 */
package calvavo.api.ui

public class QueryCandidates @JvmOverloads constructor(
  public val queryRevision: Long,
  public val snapshot: ItemSnapshot,
  /** Total row count, or -1 when not counted. */
  public val totalCount: Int,
  public val table: ItemTable? = null,
  public val scroll: ItemScrollPolicy = ItemScrollPolicy.KEEP_ANCHOR,
) {
  init {
    // totalCount must be -1 or cover every row, e.g. 3 rows allow -1 or 3 and above but not 2.
    require(queryRevision >= 0 && (totalCount == -1 || totalCount >= snapshot.items.size))
    require(snapshot.items.all { it.textOnly && !it.selected }) { "query_requires_unselected_text_rows" }
    table?.validate(snapshot)
    // Rows may carry cells only when a table is given to define them.
    require(table != null || snapshot.items.all { it.cells.isEmpty() }) { "query_table_definition_missing" }
  }
}
