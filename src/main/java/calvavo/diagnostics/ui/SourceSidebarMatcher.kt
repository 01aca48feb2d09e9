/*
 * Predicate that accepts only geometry registrations whose target is exactly the picker source
 * sidebar.
 */
package calvavo.diagnostics.ui

private object SourceSidebarMatcher : (PickerDiagnostics.GeometryRegistration) -> Boolean {
    override fun invoke(it: PickerDiagnostics.GeometryRegistration): Boolean {
        return it.target == "picker.source_sidebar"
    }
}
