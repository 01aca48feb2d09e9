/*
 * Returns the browser session's candidate mods, computing them with
 * ProductionOrderSearch.candidateMods only on first use and caching the result on the session.
 */
package calvavo.features.production

import com.fs.starfarer.api.ui.UIPanelAPI

internal class CandidateModsLoader(
    private val browser: UIPanelAPI
) : () -> ProductionOrderSearch.ModCandidates {
    override fun invoke(): ProductionOrderSearch.ModCandidates =
        ProductionOrderUI.session(browser).let { session ->
            session.candidates ?: ProductionOrderSearch.candidateMods(browser).also {
                session.candidates = it
            }
        }
}
