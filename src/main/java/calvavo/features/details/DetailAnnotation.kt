/*
 * Holds an annotation's raw name, optional description key and its group.
 */
package calvavo.features.details

data class DetailAnnotation(
    val rawName: String,
    val descriptionKey: String?,
    val group: DetailAnnotationGroup
)
