/*
 * Pairs a FilterResult with the session that produced it and an incomplete flag.
 */
package calvavo.api.search

import calvavo.search.FilterResult

/** Immutable result view owned by one filter area session. */
public class FilterSnapshot private constructor(
    internal val owner: FilterAreaSession,
    internal val token: FilterResult,
    public val incomplete: Boolean,
) {
    /**
     * Generations and ids are read through from the result on each access rather than stored.
     */
    public val candidateGeneration: Long get() = token.candidateGeneration
    public val conditionGeneration: Long get() = token.conditionGeneration
    public val sessionId: Long get() = owner.sessionId
    public val ids: List<String> get() = token.ids

    public companion object {
        /**
         * Module-only factory, and the only way to build one because the constructor is private.
         */
        internal fun create(
            owner: FilterAreaSession,
            token: FilterResult,
            incomplete: Boolean,
        ): FilterSnapshot = FilterSnapshot(owner, token, incomplete)
    }
}
