/*
 * Holds mutable picker display options, currently only the groupFirst flag.
 */
package calvavo.search

class PickerPresentationState {
    var groupFirst: Boolean = false
}
