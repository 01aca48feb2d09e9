/*
 * Marks the parts of the public UI API that are still experimental and may change between builds.
 */
package calvavo.api.ui

@MustBeDocumented
public annotation class RefitUiExperimental
