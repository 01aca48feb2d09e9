/*
 * Two display modes for a change: an absolute amount or a percent.
 */
package calvavo.features.details

enum class ChangeDisplay {
    ABSOLUTE,
    PERCENT
}
