/*
 * Four container kinds, ROW, COLUMN, GRID and LAYERS, with no behaviour.
 */
package calvavo.api.ui

enum class UiContainer { ROW, COLUMN, GRID, LAYERS }
