package shop.linkstre.ulitka.vpn

/** Снимок для UI, объединяющий состояние туннеля и счётчики. */
data class VpnUiState(
    val state: TunnelState = TunnelState.DISCONNECTED,
    val transport: String = "",
    val error: String? = null,
    /** Режим белого списка. */
    val whitelistMode: Boolean = false,
    /** URL капчи, если она требуется. */
    val captchaUrl: String? = null,
    /** Причина капчи. */
    val captchaReason: String? = null,
    /** Счётчики трафика, скорость и счётчики блокировок. */
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val rxBps: Long = 0,
    val txBps: Long = 0,
    val lastHandshake: Long = 0,
    val blockedAds: Long = 0,
    val blockedVideoAds: Long = 0,
    val blockedQuic: Long = 0,
    val blockedIpv6: Long = 0,
    val blockedProto: Long = 0,
    val blockedStun: Long = 0,
)
