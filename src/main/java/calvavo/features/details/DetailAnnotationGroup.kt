/*
 * Three groups, each rendered under its own heading by the annotation renderer.
 */
package calvavo.features.details

enum class DetailAnnotationGroup {
    AI_BEHAVIOR,
    TAG,
    INTERNAL_CLASSIFICATION
}
