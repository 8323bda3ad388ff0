package shop.linkstre.ulitka.vpn

/**
 * Тонкая обёртка над JNI-функциями из libulitka.so.
 *
 * Библиотека грузится через System.loadLibrary("ulitka") при первом обращении к [UlitkaNative].
 * JNI-сигнатуры здесь обязаны совпадать с `Java_shop_linkstre_ulitka_vpn_UlitkaNative_*`
 * на нативной стороне.
 */
object UlitkaNative {
    /**
     * Runs once, on first access to UlitkaNative, before any external call can resolve. If
     * libulitka.so fails to load here, the object stays uninitialized and every later call to it
     * throws instead of reaching native code.
     */
    init { System.loadLibrary("ulitka") }

    /** Сгенерировать пару ключей. */
    @JvmStatic external fun generateKeypair(): String

    /** Загрузить правила из JSON. */
    @JvmStatic external fun loadRules(rulesJson: String): Int

    /** Включить/выключить фильтры рекламы и видеорекламы. */
    @JvmStatic external fun setFilters(ads: Boolean, videoAds: Boolean)

    /** Запустить туннель на TUN-дескрипторе с конфигурацией в JSON. */
    @JvmStatic external fun startTunnel(tunFd: Int, configJson: String): String

    /** Остановить туннель. */
    @JvmStatic external fun stopTunnel()

    /** Сокеты для IPv4/IPv6. */
    @JvmStatic external fun getSocketV4(): Int
    @JvmStatic external fun getSocketV6(): Int

    /** Снимок статистики. */
    @JvmStatic external fun getStats(): String
}
