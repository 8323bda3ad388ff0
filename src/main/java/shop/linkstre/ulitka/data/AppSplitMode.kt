package shop.linkstre.ulitka.data

/** Split-tunnel режим: пускать в туннель «всё кроме» или «только» выбранные приложения */
enum class AppSplitMode(val key: String) {
    BLACKLIST("blacklist"),   // по умолчанию: всё через VPN НЕ идёт только для выбранных
    WHITELIST("whitelist");   // через VPN идут ТОЛЬКО выбранные

    companion object {
        /**
         * Null or unknown keys fall back to BLACKLIST, the default mode.
         */
        fun fromKey(k: String?): AppSplitMode =
            if (k == WHITELIST.key) WHITELIST else BLACKLIST
    }
}
