package shop.linkstre.ulitka.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import shop.linkstre.ulitka.R
import shop.linkstre.ulitka.data.UlitkaStorage
import shop.linkstre.ulitka.data.WhitelistConfig
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Режим белого списка: пакеты TUN-интерфейса идут через документ [WhitelistConfig.docUrl].
 *
 * Each exchange is one POST to docUrl with `Authorization: Bearer <key>` (and the captcha cookies
 * once given). Request and response bodies are packets, each preceded by its length as two bytes,
 * big-endian. A redirect asks for a captcha at its Location.
 */
class OpenFluxVpnService : VpnService() {

    companion object {
        private const val TAG = "OpenFluxVpnService"
        const val ACTION_START = "shop.linkstre.ulitka.OPENFLUX_START"
        const val ACTION_STOP = "shop.linkstre.ulitka.OPENFLUX_STOP"
        const val ACTION_COOKIES = "shop.linkstre.ulitka.OPENFLUX_COOKIES"
        const val ACTION_CANCEL_CAPTCHA = "shop.linkstre.ulitka.OPENFLUX_CANCEL_CAPTCHA"
        private const val EXTRA_COOKIES = "cookies"
        private const val CHANNEL_ID = "ulitka_openflux_channel"
        private const val NOTIF_ID = 4202

        fun start(context: Context) {
            val intent = Intent(context, OpenFluxVpnService::class.java).setAction(ACTION_START)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) = send(context, Intent(context, OpenFluxVpnService::class.java).setAction(ACTION_STOP))

        fun submitCookies(context: Context, cookieHeader: String) = send(
            context,
            Intent(context, OpenFluxVpnService::class.java).setAction(ACTION_COOKIES).putExtra(EXTRA_COOKIES, cookieHeader),
        )

        fun cancelCaptcha(context: Context) =
            send(context, Intent(context, OpenFluxVpnService::class.java).setAction(ACTION_CANCEL_CAPTCHA))

        private fun send(context: Context, intent: Intent) {
            runCatching { context.startService(intent) }
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var session: Job? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private val cookieAnswers = Channel<String>(Channel.CONFLATED)

    @Volatile
    private var cookies: String? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START, null -> { startSession(); return START_STICKY }
            ACTION_COOKIES -> cookieAnswers.trySend(intent.getStringExtra(EXTRA_COOKIES).orEmpty())
            ACTION_STOP, ACTION_CANCEL_CAPTCHA -> stopSession()
        }
        return START_NOT_STICKY
    }

    private fun startSession() {
        val storage = UlitkaStorage(this)
        val cfg = storage.loadWhitelistConfig()
        val profile = storage.loadProfile()
        session?.cancel()
        report(TunnelState.CONNECTING, cfg.transport)
        ensureNotificationChannel()
        val notif = buildNotification("Подключение…")
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        session = scope.launch {
            try {
                checkNotNull(profile) { "Сначала активируйте инвайт-код" }
                check(cfg.isReady) { "Режим белого списка не настроен" }
                tunInterface?.close()
                val pfd = Builder()
                    .setSession("Улиточная — белый список")
                    .setMtu(1280)
                    .addAddress(profile.assignedIpOnly(), 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1")
                    // The exchange with the document host itself must not enter the tunnel.
                    .addDisallowedApplication(packageName)
                    .establish()
                    ?: throw IllegalStateException("Система отклонила создание VPN-интерфейса")
                tunInterface = pfd
                relay(cfg, pfd)
            } catch (e: Exception) {
                if (!isActive) return@launch
                Log.e(TAG, "Whitelist tunnel failed", e)
                report(TunnelState.ERROR, cfg.transport, error = e.message ?: "Ошибка режима белого списка")
                closeTunnel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private suspend fun CoroutineScope.relay(cfg: WhitelistConfig, pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val outgoing = LinkedBlockingQueue<ByteArray>()
        val job = coroutineContext[Job]
        thread(isDaemon = true, name = "openflux-tun") {
            val buf = ByteArray(32767)
            while (job?.isActive == true) {
                val n = try { input.read(buf) } catch (_: IOException) { break }
                if (n < 0) break
                if (n > 0 && job?.isActive == true) outgoing.add(buf.copyOf(n))
            }
        }
        var rx = 0L
        var tx = 0L
        var prevRx = 0L
        var prevTx = 0L
        var prevTs = 0L
        var connected = false
        while (isActive) {
            val batch = ArrayList<ByteArray>()
            runInterruptible { outgoing.poll(200, TimeUnit.MILLISECONDS) }?.let { batch += it }
            outgoing.drainTo(batch)
            val conn = (URL(cfg.docUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                instanceFollowRedirects = false
                connectTimeout = 6000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${cfg.key}")
                setRequestProperty("Content-Type", "application/octet-stream")
                cookies?.let { setRequestProperty("Cookie", it) }
            }
            conn.outputStream.use { out -> out.write(frame(batch)) }
            val code = conn.responseCode
            if (code in 300..399) {
                val captchaUrl = URL(URL(cfg.docUrl), conn.getHeaderField("Location").orEmpty()).toString()
                conn.disconnect()
                // The packets go again once the captcha is answered.
                outgoing.addAll(batch)
                report(TunnelState.CONNECTING, cfg.transport, captchaUrl = captchaUrl,
                    captchaReason = "Сервис документов просит пройти капчу")
                cookies = cookieAnswers.receive()
                report(TunnelState.CONNECTING, cfg.transport)
                continue
            }
            if (code != 200) {
                val msg = conn.errorStream?.bufferedReader()?.readText().orEmpty()
                conn.disconnect()
                error(if (code == 401 || code == 403) "Неверный ключ документа" else msg.ifBlank { "Ошибка сервиса документов (HTTP $code)" })
            }
            val incoming = unframe(conn.inputStream.use { it.readBytes() })
            conn.disconnect()
            tx += batch.sumOf { it.size.toLong() }
            for (packet in incoming) {
                output.write(packet)
                rx += packet.size
            }
            val now = System.currentTimeMillis()
            if (!connected || now - prevTs >= 1000) {
                val secs = if (connected) (now - prevTs) / 1000.0 else 1.0
                report(TunnelState.CONNECTED, cfg.transport, rx = rx, tx = tx,
                    rxBps = ((rx - prevRx) / secs).toLong(), txBps = ((tx - prevTx) / secs).toLong())
                if (!connected) updateNotification("Подключено")
                connected = true
                prevRx = rx; prevTx = tx; prevTs = now
            }
        }
    }

    private fun frame(packets: List<ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out -> packets.forEach { out.writeShort(it.size); out.write(it) } }
        return bytes.toByteArray()
    }

    private fun unframe(body: ByteArray): List<ByteArray> {
        val input = DataInputStream(body.inputStream())
        val packets = ArrayList<ByteArray>()
        while (input.available() >= 2) {
            val packet = ByteArray(input.readUnsignedShort())
            input.readFully(packet)
            packets += packet
        }
        return packets
    }

    private fun stopSession() {
        val wasRunning = session?.isActive == true
        session?.cancel()
        session = null
        closeTunnel()
        if (wasRunning) report(TunnelState.DISCONNECTED, "")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeTunnel() {
        runCatching { tunInterface?.close() }
        tunInterface = null
    }

    override fun onRevoke() {
        stopSession()
        super.onRevoke()
    }

    override fun onDestroy() {
        session?.cancel()
        closeTunnel()
        super.onDestroy()
    }

    private fun report(
        state: TunnelState,
        transport: String,
        error: String? = null,
        captchaUrl: String? = null,
        captchaReason: String? = null,
        rx: Long = 0, tx: Long = 0, rxBps: Long = 0, txBps: Long = 0,
    ) {
        UlitkaVpnService.onOpenFluxStateUpdate(
            Intent()
                .putExtra("state", state.name)
                .putExtra("transport", transport)
                .putExtra("error", error)
                .putExtra("captcha_url", captchaUrl)
                .putExtra("captcha_reason", captchaReason)
                .putExtra("rx_bytes", rx)
                .putExtra("tx_bytes", tx)
                .putExtra("rx_bps", rxBps)
                .putExtra("tx_bps", txBps),
        )
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Улиточная — белый список", NotificationManager.IMPORTANCE_LOW),
        )
    }

    private fun buildNotification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Улиточная — белый список")
            .setContentText(text)
            .setOngoing(true)
            .build()

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }
}
