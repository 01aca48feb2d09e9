/*
 * Mutable selection flag, enabled by default, compared by object identity.
 */
package calvavo.search

class Flag(initiallySelected: Boolean = true) {
    var isEnabled: Boolean = initiallySelected
}
