/*
 * Converts a nullable mod id to non-null; a null id throws NullPointerException.
 */
package calvavo.features.production

private object VisibleModId : (String?) -> String {
    override fun invoke(id: String?): String = id!!
}
