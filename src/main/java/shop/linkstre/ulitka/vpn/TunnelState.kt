/*
 * Enumerates the four tunnel states; VpnUiState defaults to DISCONNECTED.
 */
package shop.linkstre.ulitka.vpn

/** Состояния туннеля. */
enum class TunnelState {
    DISCONNECTED, CONNECTING, CONNECTED, ERROR
}
