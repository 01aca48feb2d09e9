/*
 * Drops repeats that share both group and raw name, then buckets annotations by group.
 */
package calvavo.features.details

object DetailAnnotationGroups {
    fun grouped(items: List<DetailAnnotation>): Map<DetailAnnotationGroup, List<DetailAnnotation>> =
        items.distinctBy { it.group to it.rawName }.groupBy { it.group }
}
