/*
 * Callback that asks the native picker to refresh enhanced filters for the assembly's dialog.
 */
package calvavo.features.picker

internal class PickerPageAssemblySubmitRefresh(
    private val assembly: PickerPageAssembly
) : () -> Unit {
    override fun invoke() {
        NativePicker.requestEnhancedFiltersChanged(assembly.dialog)
    }
}
