package shop.linkstre.ulitka

import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import shop.linkstre.ulitka.data.WhitelistConfig
import shop.linkstre.ulitka.stubs.AndroidHost
import shop.linkstre.ulitka.stubs.ShadowVpnBuilder
import shop.linkstre.ulitka.vpn.TunnelState
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

class WhitelistTest : AppTest() {
    private fun connectToCaptcha(): MainActivity {
        activate()
        val activity = launch()
        val switch = activity.view("Режим белого списка") as Switch
        waitFor("whitelist ready") { switch.isEnabled }
        switch.performClick()
        activity.view("Подключить").performClick()
        waitFor("captcha") { state.captchaUrl != null && activity.shows("Готово") }
        val web = AndroidHost.views(activity.window.decorView).filterIsInstance<WebView>().first()
        // The WebView must have loaded exactly the captcha URL that the tunnel state reports.
        assertEquals(state.captchaUrl, shadowOf(web).lastLoadedUrl)
        return activity
    }

    /** What the person does in the captcha page: answers the sum; the page sets its cookie. */
    private fun solve(url: String): String {
        val page = URL(url).readText()
        // Both regexes match the form DocumentServer.captcha writes; `!!` fails the test when the
        // page lacks the sum or the hidden id.
        val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(page)!!.destructured
        val id = Regex("name=\"id\" value=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("id=$id&answer=${a.toInt() + b.toInt()}".toByteArray()) }
        // Keeps only "captcha=<id>" from the header; a wrong answer yields no Set-Cookie, and this
        // call then throws.
        return conn.getHeaderField("Set-Cookie").substringBefore(";")
    }

    @Test
    fun whitelistModeGoesThroughCaptchaToConnected() {
        val activity = connectToCaptcha()
        val url = state.captchaUrl!!
        // Stores the cookie under the captcha URL in the CookieManager that WebViews share, as if
        // the page itself had set it.
        CookieManager.getInstance().setCookie(url, solve(url))
        activity.view("Готово").performClick()
        waitFor("connected") { state.state == TunnelState.CONNECTED && activity.shows("Подключено · yandex") }

        // Non-blocking, so a read with nothing pending returns 0 and the wait loop keeps pumping
        // instead of hanging.
        val device = ShadowVpnBuilder.device!!.apply { configureBlocking(false) }
        device.write(ByteBuffer.wrap("ping".toByteArray()))
        val answer = ByteBuffer.allocate(100)
        // Reads accumulate in `answer`, whose position is the total received; the second test
        // stops the wait once an earlier read filled it.
        waitFor("answer through the document") { device.read(answer) > 0 || answer.position() > 0 }
        assertEquals("ping", String(answer.array(), 0, answer.position()))
        // Four bytes each way, the length of "ping", so each counter saw exactly one packet.
        waitFor("counters move") { state.rxBytes == 4L && state.txBytes == 4L }

        activity.view("Отключить").performClick()
        waitFor("disconnected") { state.state == TunnelState.DISCONNECTED && activity.shows("Подключить") }
    }

    @Test
    fun cancelledCaptchaDisconnectsAndWrongKeyFails() {
        val activity = connectToCaptcha()
        activity.view("Отмена").performClick()
        waitFor("disconnected") { state.state == TunnelState.DISCONNECTED && !activity.shows("Готово") }
        assertNull(state.captchaUrl)
        // Cancelling also clears the whitelist flag in the state, not just the captcha URL.
        assertFalse(state.whitelistMode)

        // Only the key changes; DocumentServer answers 403 to any other bearer key, and the app
        // must surface that as this error text.
        storage.saveWhitelistConfig(storage.loadWhitelistConfig().copy(key = "wrong"))
        activity.view("Подключить").performClick()
        waitFor("error") { state.state == TunnelState.ERROR }
        assertEquals("Неверный ключ документа", state.error)
    }
}
