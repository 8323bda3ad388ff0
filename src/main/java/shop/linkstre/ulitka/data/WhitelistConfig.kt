/*
 * Whitelist settings, disabled by default.
 */
package shop.linkstre.ulitka.data

data class WhitelistConfig(
    val enabled: Boolean = false,
    val transport: String = "yandex",
    val docUrl: String = "",
    val key: String = "",
) {
    /**
     * Usable only when enabled with non-blank docUrl and key.
     */
    val isReady: Boolean
        get() = enabled && docUrl.isNotBlank() && key.isNotBlank()
}
