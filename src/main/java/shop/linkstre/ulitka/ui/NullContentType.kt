package shop.linkstre.ulitka.ui

/**
 * Returns null for every item; its Nothing? type fits any nullable result.
 */
internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
