/*
 * Pairs a mod source id with its display name.
 */
package calvavo.sources

data class ModSource(
    val id: String,
    val name: String,
) {
    companion object {
        /**
         * Blank or null ids become null.
         */
        fun id(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * A blank or null name falls back to the id.
         */
        fun name(id: String, value: String?): String = value?.trim()?.takeIf { it.isNotEmpty() } ?: id
    }
}
