/*
 * Pairs a schema, which may be null, with the list of validation errors found.
 */
package calvavo.ui.layout

/**
 * The validation outcome. [valid] holds only when a [schema] is present and [errors] is empty.
 */
data class LayoutSchemaResult(val schema: LayoutSchema?, val errors: List<LayoutSchemaError>) {
    /**
     * Recomputed on every read; a schema with one error reads as invalid.
     */
    val valid: Boolean get() = schema != null && errors.isEmpty()
}
