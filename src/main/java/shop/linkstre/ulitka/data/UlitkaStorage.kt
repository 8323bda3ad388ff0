package shop.linkstre.ulitka.data

import android.content.Context

class UlitkaStorage(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ulitka_prefs", Context.MODE_PRIVATE)

    fun saveProfile(profile: UlitkaProfile) {
        // Derived once here so loadProfile finds a stored key instead of deriving it again.
        val publicKey = profile.resolvedPublicKey()

        prefs.edit()
            .putString(KEY_CLIENT_NAME, profile.clientName)
            .putString(KEY_ASSIGNED_IP, profile.assignedIp)
            .putString(KEY_PRIVATE_KEY, profile.privateKey)
            .putString(KEY_PUBLIC_KEY, publicKey)
            .putString(KEY_SERVER_PUBLIC_KEY, profile.serverPublicKey)
            .putString(KEY_PRESHARED_KEY, profile.presharedKey)
            .putString(KEY_ENDPOINT, profile.endpoint)
            .putString(KEY_ENDPOINT_V6, profile.endpointV6)
            .putString(KEY_AWG_JSON, profile.awgJson)
            .apply()
    }

    fun loadProfile(): UlitkaProfile? {
        // These four keys are required; if any is missing, no profile is returned.
        val privateKey = prefs.getString(KEY_PRIVATE_KEY, null) ?: return null
        val serverKey = prefs.getString(KEY_SERVER_PUBLIC_KEY, null) ?: return null
        val endpoint = prefs.getString(KEY_ENDPOINT, null) ?: return null
        val ip = prefs.getString(KEY_ASSIGNED_IP, null) ?: return null
        val storedPublicKey = prefs.getString(KEY_PUBLIC_KEY, "").orEmpty()
        val publicKey = storedPublicKey.ifBlank {
            // Data without a stored public key gets one derived from the private key, written back
            // only when derivation succeeds.
            runCatching { Curve25519Pub.publicKeyFromPrivate(privateKey) }.getOrDefault("").also { generated ->
                if (generated.isNotBlank()) {
                    prefs.edit().putString(KEY_PUBLIC_KEY, generated).apply()
                }
            }
        }
        return UlitkaProfile(
            clientName = prefs.getString(KEY_CLIENT_NAME, "Улиточная") ?: "Улиточная",
            assignedIp = ip,
            privateKey = privateKey,
            publicKey = publicKey,
            serverPublicKey = serverKey,
            presharedKey = prefs.getString(KEY_PRESHARED_KEY, "") ?: "",
            endpoint = endpoint,
            endpointV6 = prefs.getString(KEY_ENDPOINT_V6, "[::ffff:203.0.113.1]:44454")
                ?: "[::ffff:203.0.113.1]:44454",
            awgJson = prefs.getString(KEY_AWG_JSON, "{}") ?: "{}",
        )
    }

    fun clearProfile() {
        // Split-tunnel, ad-blocking and rules-cache settings survive a profile reset.
        prefs.edit()
            .remove(KEY_CLIENT_NAME)
            .remove(KEY_ASSIGNED_IP)
            .remove(KEY_PRIVATE_KEY)
            .remove(KEY_PUBLIC_KEY)
            .remove(KEY_SERVER_PUBLIC_KEY)
            .remove(KEY_PRESHARED_KEY)
            .remove(KEY_ENDPOINT)
            .remove(KEY_ENDPOINT_V6)
            .remove(KEY_AWG_JSON)
            // Настройки белого списка сбрасываются вместе с профилем.
            .remove(KEY_WHITELIST_ENABLED)
            .remove(KEY_WHITELIST_TRANSPORT)
            .remove(KEY_WHITELIST_DOC_URL)
            .remove(KEY_WHITELIST_KEY)
            .remove(KEY_WHITELIST_MODE_ACTIVE)
            .apply()
    }

    fun saveWhitelistConfig(cfg: WhitelistConfig) {
        // The inner apply is Kotlin's scope function on the editor; only the final apply() writes.
        // A disabled config also stores an empty docUrl and key, and a blank transport is stored
        // as "yandex".
        prefs.edit()
            .putBoolean(KEY_WHITELIST_ENABLED, cfg.enabled)
            .putString(KEY_WHITELIST_TRANSPORT, cfg.transport.ifBlank { "yandex" })
            .putString(KEY_WHITELIST_DOC_URL, if (cfg.enabled) cfg.docUrl else "")
            .putString(KEY_WHITELIST_KEY, if (cfg.enabled) cfg.key else "")
            .apply {
                // При отключённом белом списке режим белого списка тоже выключается.
                if (!cfg.enabled) putBoolean(KEY_WHITELIST_MODE_ACTIVE, false)
            }
            .apply()
    }

    fun loadWhitelistConfig(): WhitelistConfig {
        return WhitelistConfig(
            prefs.getBoolean(KEY_WHITELIST_ENABLED, false),
            prefs.getString(KEY_WHITELIST_TRANSPORT, "yandex") ?: "yandex",
            prefs.getString(KEY_WHITELIST_DOC_URL, "").orEmpty(),
            prefs.getString(KEY_WHITELIST_KEY, "").orEmpty(),
        )
    }

    /**
     * Separate from wl_enabled; reset by clearProfile and by saving a disabled whitelist config.
     */
    var whitelistModeEnabled: Boolean
        get() = prefs.getBoolean(KEY_WHITELIST_MODE_ACTIVE, false)
        set(value) = prefs.edit().putBoolean(KEY_WHITELIST_MODE_ACTIVE, value).apply()

    /**
     * Ad blocking stays on until explicitly turned off.
     */
    var blockAds: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_ADS, true)
        set(value) = prefs.edit().putBoolean(KEY_BLOCK_ADS, value).apply()

    var blockVideoAds: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_VIDEO_ADS, true)
        set(value) = prefs.edit().putBoolean(KEY_BLOCK_VIDEO_ADS, value).apply()

    // Split-tunnel: режим и список выбранных приложений
    var appSplitMode: AppSplitMode
        get() = AppSplitMode.fromKey(prefs.getString(KEY_APP_SPLIT_MODE, AppSplitMode.BLACKLIST.key))
        set(value) = prefs.edit().putString(KEY_APP_SPLIT_MODE, value.key).apply()

    /**
     * Copied on read because the set returned by getStringSet must not be modified.
     */
    var selectedAppPackages: Set<String>
        get() = prefs.getStringSet(KEY_SELECTED_APP_PACKAGES, emptySet())?.toSet() ?: emptySet()
        set(value) = prefs.edit().putStringSet(KEY_SELECTED_APP_PACKAGES, value.toSet()).apply()

    fun saveRulesCache(json: String) {
        prefs.edit().putString(KEY_RULES_CACHE, json).apply()
    }

    /**
     * A blank or missing cache falls back to the bundled adblock_rules.json, read from assets on
     * every call.
     */
    fun loadRulesJson(context: Context): String {
        return prefs.getString(KEY_RULES_CACHE, null)
            ?.takeIf { it.isNotBlank() }
            ?: context.assets.open("adblock_rules.json").bufferedReader().use { it.readText() }
    }

    /**
     * These strings are the stored preference names; renaming one loses the value saved under it.
     */
    private companion object {
        const val KEY_CLIENT_NAME = "client_name"
        const val KEY_ASSIGNED_IP = "assigned_ip"
        const val KEY_PRIVATE_KEY = "private_key"
        const val KEY_PUBLIC_KEY = "public_key"
        const val KEY_SERVER_PUBLIC_KEY = "server_public_key"
        const val KEY_PRESHARED_KEY = "preshared_key"
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_ENDPOINT_V6 = "endpoint_v6"
        const val KEY_AWG_JSON = "awg_json"
        const val KEY_RULES_CACHE = "rules_cache"
        const val KEY_BLOCK_ADS = "block_ads"
        const val KEY_BLOCK_VIDEO_ADS = "block_video_ads"
        const val KEY_WHITELIST_ENABLED = "wl_enabled"
        const val KEY_WHITELIST_TRANSPORT = "wl_transport"
        const val KEY_WHITELIST_DOC_URL = "wl_doc_url"
        const val KEY_WHITELIST_KEY = "wl_key"
        const val KEY_WHITELIST_MODE_ACTIVE = "wl_mode_active"
        const val KEY_APP_SPLIT_MODE = "app_split_mode"
        const val KEY_SELECTED_APP_PACKAGES = "selected_app_packages"
    }
}
