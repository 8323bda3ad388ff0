package shop.linkstre.ulitka

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import shop.linkstre.ulitka.data.AppSplitMode
import shop.linkstre.ulitka.stubs.ShadowVpnBuilder
import shop.linkstre.ulitka.vpn.TunnelState
import shop.linkstre.ulitka.vpn.UlitkaVpnService
import java.nio.ByteBuffer

class ConnectTest : AppTest() {
    @Test
    fun connectButtonBringsTunnelUpAndDown() {
        activate()
        val activity = launch()
        activity.view("Подключить").performClick()
        waitFor("connected") { state.state == TunnelState.CONNECTED && state.lastHandshake > 0 }
        assertEquals("IPv4", state.transport)

        val before = state.rxBytes
        ShadowVpnBuilder.device!!.write(ByteBuffer.wrap(ByteArray(100) { it.toByte() }))
        waitFor("counters move") { state.rxBytes >= before + 104 && activity.shows("Подключено · IPv4") }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString("android.text") == "Подключено" })
        waitFor("rules refreshed") { "preroll.example.net" in storage.loadRulesJson(app) }

        activity.view("Отключить").performClick()
        waitFor("disconnected") { state.state == TunnelState.DISCONNECTED && activity.shows("Подключить") }
    }

    private fun startAndWaitForError(): String? {
        UlitkaVpnService.start(app)
        waitFor("error") { state.state == TunnelState.ERROR }
        return state.error
    }

    @Test
    fun serviceErrors() {
        // Started for the foreground, the service goes there even when it stops at once for want of a profile.
        val service = Robolectric.buildService(UlitkaVpnService::class.java, Intent(UlitkaVpnService.ACTION_START))
            .create().startCommand(0, 1).get()
        assertEquals("Сначала активируйте инвайт-код", state.error)
        assertTrue(shadowOf(service).isStoppedBySelf && shadowOf(service).lastForegroundNotificationId != 0)

        storage.saveProfile(activate().copy(serverPublicKey = "bad"))
        assertEquals("Неверный server_public_key", startAndWaitForError())

        activate()
        storage.appSplitMode = AppSplitMode.WHITELIST
        assertEquals("Выберите приложения для White list", startAndWaitForError())
        // A failed start leaves no network monitor behind to restart the tunnel.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }
}
