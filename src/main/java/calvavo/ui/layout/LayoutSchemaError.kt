package calvavo.ui.layout

/** One rejected element. [path] points at the element in the input. */
data class LayoutSchemaError(val path: String, val message: String)
