package shop.linkstre.ulitka.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import shop.linkstre.ulitka.MainActivity
import shop.linkstre.ulitka.R
import shop.linkstre.ulitka.data.AppSplitMode
import shop.linkstre.ulitka.data.UlitkaApi
import shop.linkstre.ulitka.data.UlitkaProfile
import shop.linkstre.ulitka.data.UlitkaStorage

class UlitkaVpnService : VpnService() {

    companion object {
        private const val TAG = "UlitkaVpnService"
        const val ACTION_START = "shop.linkstre.ulitka.START"
        const val ACTION_STOP = "shop.linkstre.ulitka.STOP"
        private const val CHANNEL_ID = "ulitka_vpn_channel"
        private const val NOTIF_ID = 4201

        private val _uiState = MutableStateFlow(VpnUiState())
        val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

        fun start(context: Context) {
            val storage = UlitkaStorage(context)
            val wl = storage.loadWhitelistConfig()
            if (storage.whitelistModeEnabled && wl.isReady) {
                // Mutually exclusive: stop AWG if running, then start Yandex Mode.
                runCatching {
                    context.startService(
                        Intent(context, UlitkaVpnService::class.java).setAction(ACTION_STOP)
                    )
                }
                OpenFluxVpnService.start(context)
                return
            }
            // Whitelist mode is off or not ready: make sure Yandex Mode is not running,
            // then start AWG normally.
            OpenFluxVpnService.stop(context)
            val intent = Intent(context, UlitkaVpnService::class.java).setAction(ACTION_START)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            // Always stop both engines on explicit stop.
            OpenFluxVpnService.stop(context)
            val intent = Intent(context, UlitkaVpnService::class.java).setAction(ACTION_STOP)
            // This also runs when the service is not running. The stop intent then starts it just
            // long enough to tear down and call stopSelf.
            runCatching { context.startService(intent) }
        }

        fun updateLiveFilters(ads: Boolean, videoAds: Boolean) {
            // Native filters are not applied in whitelist mode.
            if (_uiState.value.whitelistMode) return
            runCatching { UlitkaNative.setFilters(ads, videoAds) }
        }

        fun submitCaptchaCookies(context: Context, cookieHeader: String) {
            OpenFluxVpnService.submitCookies(context, cookieHeader)
            _uiState.value = _uiState.value.copy(
                captchaUrl = null,
                captchaReason = null,
            )
        }

        fun cancelCaptcha(context: Context) {
            OpenFluxVpnService.cancelCaptcha(context)
            _uiState.value = _uiState.value.copy(
                captchaUrl = null,
                captchaReason = null,
            )
        }

        /**
         * Called by [OpenFluxVpnService] to relay its state into the unified [uiState] so the
         * UI can show Yandex-Mode progress/errors through the same surface.
         */
        fun onOpenFluxStateUpdate(intent: Intent) {
            val stateStr = intent.getStringExtra("state") ?: return
            // An unknown state string maps to DISCONNECTED, which also clears whitelistMode.
            val state = runCatching { TunnelState.valueOf(stateStr) }.getOrDefault(TunnelState.DISCONNECTED)
            val transportLabel = intent.getStringExtra("transport") ?: "Яндекс Документы"
            val error = intent.getStringExtra("error")
            // The whole state is replaced, so AWG-only fields such as the blocked counters fall
            // back to their defaults while Yandex Mode reports.
            _uiState.value = VpnUiState(
                state = state,
                transport = transportLabel,
                error = error,
                whitelistMode = state != TunnelState.DISCONNECTED,
                captchaUrl = intent.getStringExtra("captcha_url"),
                captchaReason = intent.getStringExtra("captcha_reason"),
                rxBytes = intent.getLongExtra("rx_bytes", 0L),
                txBytes = intent.getLongExtra("tx_bytes", 0L),
                rxBps = intent.getLongExtra("rx_bps", 0L),
                txBps = intent.getLongExtra("tx_bps", 0L),
            )
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tunInterface: ParcelFileDescriptor? = null
    private var statsJob: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> { stopVpn(); return START_NOT_STICKY }
            // START_STICKY makes the system recreate the service with a null intent after it is
            // killed. That intent is treated as a start.
            ACTION_START, null -> { startVpn(); return START_STICKY }
        }
        return START_NOT_STICKY
    }

    /**
     * Prepares TUN with assigned client address and **optional** split-routing.
     *
     * Android VPN modes:
     * - BLACKLIST: everyone except excluded packages goes through the tunnel.
     * - WHITELIST: only selected packages go through the tunnel.
     */
    private fun startVpn(forcedEndpoint: Pair<String, String>? = null) {
        ensureNotificationChannel()
        val notif = buildNotification("Подключение…")
        // startForeground is called before the profile check and the coroutine, because a service
        // launched with startForegroundService must promote itself promptly, even when it stops at
        // once. On API 34 and above a foreground service type is required.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        val storage = UlitkaStorage(this)
        val profile = storage.loadProfile()
        if (profile == null) {
            _uiState.value = VpnUiState(state = TunnelState.ERROR, error = "Сначала активируйте инвайт-код")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        shouldStayConnected = true
        // A fresh start (not a failover) may fail over once again.
        if (forcedEndpoint == null) {
            attemptedFallback = false
        }
        registerNetworkMonitor()

        _uiState.value = VpnUiState(state = TunnelState.CONNECTING)

        scope.launch {
            try {
                // Tear down any previous session.
                statsJob?.cancel()
                UlitkaNative.stopTunnel()
                tunInterface?.close()
                tunInterface = null

                // Endpoint: the forced one on failover, otherwise race IPv6 against IPv4.
                val (selectedEndpoint, transportLabel) = forcedEndpoint ?: selectBestEndpoint(profile)
                Log.i(TAG, "Selected AWG endpoint: $selectedEndpoint ($transportLabel)")

                // Load routing rules.
                val rulesJson = storage.loadRulesJson(this@UlitkaVpnService)
                UlitkaNative.loadRules(rulesJson)
                UlitkaNative.setFilters(storage.blockAds, storage.blockVideoAds)

                val builder = Builder()
                    .setSession("Улиточная")
                    .setMtu(1280)
                    // IPv4
                    .addAddress(profile.assignedIpOnly(), 32)
                    .addRoute("0.0.0.0", 0)
                    // IPv6 — ULA prefix fd00:756c:6974::/48 derived from "ulit".
                    .addAddress("fd00:756c:6974::2", 128)
                    .addRoute("::", 0)
                    // DNS — Cloudflare + Google.
                    .addDnsServer("1.1.1.1")
                    .addDnsServer("8.8.8.8")
                    .setBlocking(false)

                val selected = storage.selectedAppPackages
                when (storage.appSplitMode) {
                    AppSplitMode.BLACKLIST -> {
                        // Excludes this app from the tunnel so its own traffic, such as the rules
                        // fetch below, uses the physical network. It is also filtered out of the
                        // selected list so it is not added twice.
                        runCatching { builder.addDisallowedApplication(packageName) }
                        selected
                            .filterNot { it == packageName }
                            .forEach { pkg -> runCatching { builder.addDisallowedApplication(pkg) } }
                    }
                    AppSplitMode.WHITELIST -> {
                        val allowed = selected.filterNot { it == packageName }
                        // With no allowed package added, Android routes every app through the
                        // tunnel. An empty White list would silently act like a full tunnel, so it
                        // is rejected instead.
                        if (allowed.isEmpty()) {
                            throw IllegalStateException("Выберите приложения для White list")
                        }
                        // addAllowedApplication throws for a package that is not installed. Each
                        // package is tried on its own, and the tunnel is refused only when none of
                        // them could be added.
                        val allowedCount = allowed.count { pkg ->
                            runCatching { builder.addAllowedApplication(pkg); true }.getOrDefault(false)
                        }
                        if (allowedCount == 0) {
                            throw IllegalStateException("Нет доступных приложений в White list")
                        }
                    }
                }

                val pfd = builder.establish()
                    ?: throw IllegalStateException("Система отклонила создание VPN-интерфейса")
                tunInterface = pfd
                // detachFd hands ownership of the descriptor to the native engine. tunInterface is
                // cleared so that a later close() in stopVpn or on restart cannot close a
                // descriptor the engine still reads.
                val fd = pfd.detachFd()
                tunInterface = null

                val engineConfig = profile.toEngineConfigJson(selectedEndpoint)
                val err = UlitkaNative.startTunnel(fd, engineConfig)
                if (err.isNotEmpty()) {
                    throw IllegalStateException(err)
                }
                // Protect the engine's sockets from routing loops.
                UlitkaNative.getSocketV4().takeIf { it >= 0 }?.let { protect(it) }
                UlitkaNative.getSocketV6().takeIf { it >= 0 }?.let { protect(it) }
                _uiState.value = _uiState.value.copy(
                    state = TunnelState.CONNECTED,
                    transport = transportLabel,
                    error = null,
                )
                updateNotification("Подключено")
                startStatsLoop(profile, transportLabel)

                // Подтягиваем актуальные правила в фоне.
                val fresh = UlitkaApi.fetchRules()
                // The fetched rules are kept only if they contain a "video_ads" key. Otherwise the
                // cached rules stay loaded.
                if (fresh != null && fresh.contains("\"video_ads\"")) {
                    storage.saveRulesCache(fresh)
                    UlitkaNative.loadRules(fresh)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start VPN", e)
                // Stops any engine that may already have taken the detached descriptor before the
                // start failed.
                UlitkaNative.stopTunnel()
                // A failed start stays down: no network change may restart it.
                shouldStayConnected = false
                unregisterNetworkMonitor()
                _uiState.value = VpnUiState(
                    state = TunnelState.ERROR,
                    error = e.message ?: "Ошибка запуска VPN",
                )
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    /**
     * Network monitoring: when the active network changes, the tunnel is
     * restarted with a fresh endpoint selection. Checks are debounced by one
     * second so a burst of callbacks triggers a single reconnect.
     */
    @Volatile
    private var shouldStayConnected = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var reconnectJob: Job? = null
    private var lastNetworkKey: String? = null

    /**
     * Set once the stats loop has failed over to the other IP family, so that
     * the failover happens only once per fresh [startVpn].
     */
    @Volatile
    private var attemptedFallback = false

    /**
     * Returns `(hasGlobalIpv6, isCellularOnly)` for the current physical
     * network. `hasGlobalIpv6` excludes link-local, loopback, site-local and
     * ULA addresses.
     */
    private fun activeNetworkInfo(): Pair<Boolean, Boolean> {
        val cm = getSystemService(ConnectivityManager::class.java)
            ?: return false to false
        // Pick a physical internet network, never our own tunnel: prefer the
        // active non-VPN network, then Wi-Fi/Ethernet, then cellular.
        val candidates = ArrayList<Network>()
        cm.activeNetwork?.let { a ->
            val caps = cm.getNetworkCapabilities(a)
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) candidates += a
        }
        // allNetworks is used only when the active network is missing or is a VPN, such as this
        // service's own tunnel.
        if (candidates.isEmpty()) {
            @Suppress("DEPRECATION")
            cm.allNetworks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            }?.let { candidates += it }
        }
        if (candidates.isEmpty()) {
            @Suppress("DEPRECATION")
            cm.allNetworks.firstOrNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@firstOrNull false
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }?.let { candidates += it }
        }
        val network = candidates.firstOrNull() ?: return false to false
        val caps = cm.getNetworkCapabilities(network)
        // The network counts as cellular-only when it has the cellular transport and not Wi-Fi.
        val isCellularOnly = caps != null &&
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        // Without link properties, IPv6 is taken to be unavailable, which sends endpoint selection
        // to IPv4.
        val linkProperties = cm.getLinkProperties(network) ?: return false to isCellularOnly
        val hasGlobalIpv6 = linkProperties.linkAddresses.any { linkAddress ->
            val address = linkAddress.address
            address is Inet6Address &&
                !address.isLinkLocalAddress &&
                !address.isLoopbackAddress &&
                !address.isSiteLocalAddress &&
                (address.address[0].toInt() and 0xFE) != 0xFC
        }
        return hasGlobalIpv6 to isCellularOnly
    }

    private fun registerNetworkMonitor() {
        // Restarts reuse the existing callback, so the baseline key is not reset by the reconnect
        // that this callback itself caused.
        if (networkCallback != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        // Capture what the current network looks like so we can detect a
        // subsequent change (not the initial establishment).
        val info = activeNetworkInfo()
        // Only the pair (hasGlobalIpv6, isCellularOnly) is compared. Moving to another network
        // with the same pair does not trigger a reconnect.
        lastNetworkKey = "${info.first}:${info.second}"
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = scheduleNetworkCheck()
            override fun onLost(network: Network) = scheduleNetworkCheck()
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
                scheduleNetworkCheck()
        }
        runCatching { cm.registerNetworkCallback(req, cb) }
            .onSuccess { networkCallback = cb }
    }

    private fun unregisterNetworkMonitor() {
        val cb = networkCallback ?: return
        networkCallback = null
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
    }

    private fun scheduleNetworkCheck() {
        if (!shouldStayConnected) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(1_000) // let the new network settle, coalesce callback burst
            if (!shouldStayConnected) return@launch
            val info = activeNetworkInfo()
            val key = "${info.first}:${info.second}"
            // Callbacks that leave the key unchanged do nothing. This includes the onAvailable
            // that arrives right after registration.
            if (key == lastNetworkKey) return@launch
            Log.i(TAG, "Active network changed ($lastNetworkKey -> $key), reselecting endpoint")
            lastNetworkKey = key
            // A plain startVpn() also clears attemptedFallback, so the new network gets its own
            // failover attempt.
            startVpn()
        }
    }

    /**
     * Returns `(endpoint, transportLabel)` for AWG. Races IPv6 and IPv4
     * concurrently so the first responding address wins, with a 2 s
     * deadline; falls back to the cellular-or-IPv4 default when the race is
     * inconclusive.
     */
    private suspend fun selectBestEndpoint(profile: UlitkaProfile): Pair<String, String> {
        val v4Host = profile.endpoint.substringBeforeLast(":")
        // substringAfter and substringBefore return the whole string when the bracket is missing.
        // An unbracketed endpointV6 therefore comes back unchanged, and the check below treats
        // that as "no IPv6 endpoint". For example, "[2001:db8::1]:443" gives "2001:db8::1".
        val v6Host = profile.endpointV6.substringAfter("[").substringBefore("]")
        val (hasGlobalIpv6, isCellularOnly) = activeNetworkInfo()
        Log.i(TAG, "Active network: hasGlobalV6=$hasGlobalIpv6 isCellular=$isCellularOnly")

        // Fast path: no global IPv6 on the active network or no bracketed
        // IPv6 endpoint in the profile — just use IPv4.
        if (!hasGlobalIpv6 ||
            v6Host.isBlank() ||
            v6Host == profile.endpointV6) {
            return profile.endpoint to "IPv4"
        }

        val winner = CompletableDeferred<Pair<String, String>>()
        val v6Job = scope.launch {
            // Each probe times out at 1800 ms, inside the 2000 ms deadline, so a slow probe can
            // still finish in time. The first complete() wins and any later one is ignored.
            if (probeTcp(v6Host, 443, 1800)) winner.complete(profile.endpointV6 to "IPv6")
        }
        val v4Job = scope.launch {
            if (probeTcp(v4Host, 443, 1800)) winner.complete(profile.endpoint to "IPv4")
        }
        // Both probes are cancelled whatever the outcome, so a late result cannot change the
        // chosen endpoint.
        val chosen = withTimeoutOrNull(2_000) { winner.await() }
        v6Job.cancel()
        v4Job.cancel()
        if (chosen != null) return chosen
        // Neither family confirmed: cellular → IPv6 (it had a global
        // address), otherwise IPv4.
        return if (isCellularOnly) profile.endpointV6 to "IPv6"
        else profile.endpoint to "IPv4"
    }

    /**
     * Plain TCP open-check used as a quick reachability probe for a host.
     */
    private fun probeTcp(host: String, port: Int, timeoutMs: Int): Boolean {
        return runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress(host, port), timeoutMs)
                true
            }
        }.getOrDefault(false)
    }

    private fun startStatsLoop(profile: UlitkaProfile, transportLabel: String) {
        statsJob?.cancel()
        statsJob = scope.launch {
            var prevRx = 0L
            var prevTx = 0L
            var prevTs = System.currentTimeMillis()
            val startedAt = prevTs
            while (isActive) {
                delay(1000)
                try {
                    val json = JSONObject(UlitkaNative.getStats())
                    val running = json.optBoolean("running", false)
                    // When the engine stops on its own, the service tears down, which shows
                    // DISCONNECTED, and stats polling ends. A loop already cancelled belongs to a
                    // session that is being stopped or restarted, and leaves that to it.
                    if (!running) {
                        if (isActive) stopVpn()
                        break
                    }
                    val rx = json.optLong("rx_bytes", 0)
                    val tx = json.optLong("tx_bytes", 0)
                    val lastHs = json.optLong("last_handshake", 0)
                    val now = System.currentTimeMillis()
                    // The elapsed time is floored at 200 ms to keep a short interval from
                    // inflating the rate. For example, rx going from 1,000,000 to 1,500,000 bytes
                    // over 1000 ms gives 500,000 B/s.
                    val elapsedSec = ((now - prevTs).coerceAtLeast(200)) / 1000.0
                    // A counter that goes down, as after an engine restart, would give a negative
                    // rate, so it reports 0 instead.
                    val rxBps = if (prevTs > 0 && rx >= prevRx) ((rx - prevRx) / elapsedSec).toLong() else 0L
                    val txBps = if (prevTs > 0 && tx >= prevTx) ((tx - prevTx) / elapsedSec).toLong() else 0L
                    prevRx = rx; prevTx = tx; prevTs = now
                    // No handshake after 6 s on the current family: fail
                    // over once to the other stack.
                    if (lastHs == 0L &&
                        !attemptedFallback &&
                        now - startedAt >= 6_000L
                    ) {
                        val (hasGlobalIpv6, _) = activeNetworkInfo()
                        // Leaving IPv6 always targets IPv4. Moving to IPv6 needs both a global
                        // IPv6 address on the network and an endpointV6 in the profile. Without
                        // either, no failover happens and the loop carries on.
                        val alternative = when (transportLabel) {
                            "IPv6" -> profile.endpoint to "IPv4"
                            else -> if (hasGlobalIpv6 && profile.endpointV6.isNotBlank()) profile.endpointV6 to "IPv6" else null
                        }
                        if (alternative != null) {
                            attemptedFallback = true
                            Log.w(TAG, "No handshake after 6s on $transportLabel, failing over to ${alternative.second} (${alternative.first})")
                            // Pass the alternative explicitly — a plain restart
                            // would re-probe and may pick the same family again.
                            startVpn(alternative)
                            break
                        }
                    }
                    _uiState.value = VpnUiState(
                        state = TunnelState.CONNECTED,
                        transport = transportLabel,
                        rxBytes = rx,
                        txBytes = tx,
                        rxBps = rxBps,
                        txBps = txBps,
                        lastHandshake = lastHs,
                        blockedAds = json.optLong("blocked_ads", 0),
                        blockedVideoAds = json.optLong("blocked_video_ads", 0),
                        blockedQuic = json.optLong("blocked_quic", 0),
                        blockedIpv6 = json.optLong("blocked_ipv6", 0),
                        blockedProto = json.optLong("blocked_proto", 0),
                        blockedStun = json.optLong("blocked_stun", 0),
                    )
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun stopVpn() {
        // Set first so that a pending network check started before this point does not call
        // startVpn again.
        shouldStayConnected = false
        reconnectJob?.cancel()
        reconnectJob = null
        unregisterNetworkMonitor()
        statsJob?.cancel()
        statsJob = null
        UlitkaNative.stopTunnel()
        runCatching { tunInterface?.close() }
        tunInterface = null
        // In whitelist mode the state is published by [OpenFluxVpnService]
        // (relayed through [onOpenFluxStateUpdate]); don't overwrite it with
        // DISCONNECTED while the Yandex tunnel is coming up.
        if (!_uiState.value.whitelistMode) {
            _uiState.value = VpnUiState(state = TunnelState.DISCONNECTED)
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }

    override fun onDestroy() {
        shouldStayConnected = false
        reconnectJob?.cancel()
        unregisterNetworkMonitor()
        statsJob?.cancel()
        UlitkaNative.stopTunnel()
        scope.cancel()
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // IMPORTANCE_LOW shows the ongoing status without sound. Creating a channel that already
        // exists does not change its importance.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Улиточная VPN",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Статус защищённого соединения Улиточная"
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, UlitkaVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Улиточная")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(0, "Отключить", stopIntent)
            .build()
    }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotification(text))
    }
}
