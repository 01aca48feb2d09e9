/*
 * Names the two values, MOD and DESIGN, that a source view can take.
 */
package calvavo.sources

enum class HullModSourceView { MOD, DESIGN }
